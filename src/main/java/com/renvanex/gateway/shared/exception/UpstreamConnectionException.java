/*
 * GatewayException fixed at HTTP 502 Bad Gateway, optionally wrapping the underlying cause; the
 * handler logs it at error level with the stack trace.
 */
package com.renvanex.gateway.shared.exception;

import org.springframework.http.HttpStatus;

public class UpstreamConnectionException extends GatewayException {
    public UpstreamConnectionException(String message) {
        super(HttpStatus.BAD_GATEWAY, message);
    }

    public UpstreamConnectionException(String message, Throwable cause) {
        super(HttpStatus.BAD_GATEWAY, message, cause);
    }
}
