/*
 * Turns exceptions thrown while serving a request into an HTTP status plus an error body, and
 * picks the body's shape from the request path. Each handler works out a status, a message for the
 * JSON bodies and a plain-text body (usually the message with "ERROR: " in front), then passes all
 * three to response. response decides which of them is sent and in what wrapper. Spring uses the
 * most specific matching handler, so handleGeneric only gets exceptions that no other handler here
 * covers.
 */
package com.renvanex.gateway.shared;

import com.renvanex.gateway.shared.exception.GatewayException;

import jakarta.servlet.http.HttpServletRequest;

import java.net.SocketTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.servlet.resource.NoResourceFoundException;

@RestControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);
    /**
     * Content type for the plain-text bodies sent to other /api/ paths; it names UTF-8 so
     * non-ASCII messages are declared correctly.
     */
    private static final MediaType TEXT_UTF8 = MediaType.parseMediaType("text/plain;charset=UTF-8");

    /**
     * The status comes from the exception itself, and the plain body comes from its own
     * toPlainBody rather than being built here.
     */
    @ExceptionHandler(GatewayException.class)
    public ResponseEntity<?> handleGateway(GatewayException ex, HttpServletRequest req) {
        // Only 5xx gateway errors are logged at error level with the stack trace; client-side
        // statuses appear only in debug logs, without a trace.
        if (ex.getStatus().is5xxServerError()) {
            log.error("{} on {}: {}", ex.getClass().getSimpleName(), req.getRequestURI(), ex.getMessage(), ex);
        } else if (log.isDebugEnabled()) {
            log.debug("{} on {}: {}", ex.getClass().getSimpleName(), req.getRequestURI(), ex.getMessage());
        }
        return response(req, ex.getStatus(), ex.getMessage(), ex.toPlainBody());
    }

    /**
     * A client-side I/O failure talking to an upstream, logged at warn without a stack trace.
     */
    @ExceptionHandler(ResourceAccessException.class)
    public ResponseEntity<?> handleUpstreamIo(ResourceAccessException ex, HttpServletRequest req) {
        log.warn("Upstream IO on {}: {}", req.getRequestURI(), ex.getMessage());
        // A socket timeout as the cause maps to 504; any other cause, or none, maps to 502.
        if (ex.getCause() instanceof SocketTimeoutException) {
            String msg = "Upstream timeout: " + ex.getMessage();
            return response(req, HttpStatus.GATEWAY_TIMEOUT, msg, "ERROR: " + msg);
        }
        String msg = "Upstream unreachable: " + ex.getMessage();
        return response(req, HttpStatus.BAD_GATEWAY, msg, "ERROR: " + msg);
    }

    /**
     * The real database error goes only to the log; the response carries a fixed generic message.
     */
    @ExceptionHandler(DataAccessException.class)
    public ResponseEntity<?> handleDb(DataAccessException ex, HttpServletRequest req) {
        log.error("Database error on {}", req.getRequestURI(), ex);
        String body = "ERROR: Internal storage error. Please retry or contact admin.";
        String msg = "Internal storage error. Please retry or contact admin.";
        return response(req, HttpStatus.INTERNAL_SERVER_ERROR, msg, body);
    }

    @ExceptionHandler({
            MissingServletRequestParameterException.class,
            MethodArgumentTypeMismatchException.class,
            HttpMessageNotReadableException.class
    })
    public ResponseEntity<?> handleBadRequest(Exception ex, HttpServletRequest req) {
        String msg;
        // For an unreadable body, the most specific cause usually holds the parser's detail, for
        // example "Malformed JSON body: Unexpected character...".
        if (ex instanceof HttpMessageNotReadableException hnre) {
            Throwable cause = hnre.getMostSpecificCause();
            String causeMsg = cause != null ? cause.getMessage() : hnre.getMessage();
            msg = "Malformed JSON body" + (causeMsg != null ? ": " + causeMsg : "");
        } else {
            // When the exception has no message, the class simple name is used so the body is
            // never "null".
            msg = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
        }
        return response(req, HttpStatus.BAD_REQUEST, msg, "ERROR: " + msg);
    }

    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public ResponseEntity<?> handleMethodNotAllowed(HttpRequestMethodNotSupportedException ex, HttpServletRequest req) {
        String msg = "Method not allowed: " + ex.getMethod();
        return response(req, HttpStatus.METHOD_NOT_ALLOWED, msg, "ERROR: " + msg);
    }

    @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
    public ResponseEntity<?> handleUnsupportedMedia(HttpMediaTypeNotSupportedException ex, HttpServletRequest req) {
        String msg = "Unsupported media type: " + ex.getContentType();
        return response(req, HttpStatus.UNSUPPORTED_MEDIA_TYPE, msg, "ERROR: " + msg);
    }

    @ExceptionHandler(NoResourceFoundException.class)
    public ResponseEntity<?> handleNoResource(NoResourceFoundException ex, HttpServletRequest req) {
        String body = "ERROR: The requested endpoint does not exist.";
        String msg = "The requested endpoint does not exist.";
        return response(req, HttpStatus.NOT_FOUND, msg, body);
    }

    /**
     * Catch-all: the response shows only the exception's class name, while the message and stack
     * trace go to the log.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<?> handleGeneric(Exception ex, HttpServletRequest req) {
        log.error("Unhandled error on {}", req.getRequestURI(), ex);
        String body = "ERROR: Internal server error: " + ex.getClass().getSimpleName();
        String msg = "Internal server error: " + ex.getClass().getSimpleName();
        return response(req, HttpStatus.INTERNAL_SERVER_ERROR, msg, body);
    }

    /**
     * Prefix checks run from the most specific to the most general; /api/can/, /api/resource/ and
     * /api/mgmt/ must be tested before the bare /api/ check, or they would get plain text.
     */
    private ResponseEntity<?> response(HttpServletRequest req, HttpStatus status, String jsonMessage, String plainBody) {
        String path = req.getRequestURI();
        if (path != null && path.startsWith("/api/can/")) {
            return ResponseEntity.status(status)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(CanErrorEnvelope.of(status.value(), jsonMessage));
        }
        // For example, plainBody "ERROR: [Upstream] boom traceId=ab-1" becomes
        // {"status":"failed","error":"[Upstream] boom","trace_id":"ab-1"}, sent as a hand-built
        // JSON string.
        if (ResourceErrorResponse.isResourcePath(path)) {
            String error = ResourceErrorResponse.publicError(plainBody, jsonMessage);
            String traceId = ResourceErrorResponse.traceId(plainBody, jsonMessage);
            return ResponseEntity.status(status)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(ResourceErrorResponse.jsonBody(error, traceId));
        }
        if (path != null && path.startsWith("/api/mgmt/")) {
            return ResponseEntity.status(status)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(ApiResponse.error(jsonMessage));
        }
        // Other /api/ paths get the plain-text body, not JSON.
        if (path != null && path.startsWith("/api/")) {
            return ResponseEntity.status(status).contentType(TEXT_UTF8).body(plainBody);
        }
        // Non-API paths, and a null URI, fall through to the generic JSON error wrapper.
        return ResponseEntity.status(status).contentType(MediaType.APPLICATION_JSON)
                .body(ApiResponse.error(jsonMessage));
    }
}
