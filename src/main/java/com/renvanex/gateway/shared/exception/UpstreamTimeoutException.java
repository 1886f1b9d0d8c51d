/*
 * GatewayException fixed at HTTP 504 Gateway Timeout, optionally wrapping the underlying cause;
 * the handler logs it at error level with the stack trace.
 */
package com.renvanex.gateway.shared.exception;

import org.springframework.http.HttpStatus;

public class UpstreamTimeoutException extends GatewayException {
    public UpstreamTimeoutException(String message) {
        super(HttpStatus.GATEWAY_TIMEOUT, message);
    }

    public UpstreamTimeoutException(String message, Throwable cause) {
        super(HttpStatus.GATEWAY_TIMEOUT, message, cause);
    }
}
