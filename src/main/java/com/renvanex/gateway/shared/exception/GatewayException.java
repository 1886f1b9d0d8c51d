package com.renvanex.gateway.shared.exception;

import org.springframework.http.HttpStatus;

/**
 * Base of the gateway's own errors: carries the HTTP status it maps to.
 */
public abstract class GatewayException extends RuntimeException {

    private final HttpStatus status;

    protected GatewayException(HttpStatus status, String message) {
        super(message);
        this.status = status;
    }

    protected GatewayException(HttpStatus status, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public HttpStatus getStatus() {
        return status;
    }

    /** Plain-text body for the open API. */
    public String toPlainBody() {
        return "ERROR: " + getMessage();
    }
}
