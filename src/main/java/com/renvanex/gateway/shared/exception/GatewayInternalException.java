/*
 * GatewayException fixed at HTTP 500, with an optional cause; as a 5xx error, the global handler
 * logs it at error level with its stack trace.
 */
package com.renvanex.gateway.shared.exception;

import org.springframework.http.HttpStatus;

public class GatewayInternalException extends GatewayException {
    public GatewayInternalException(String message) {
        super(HttpStatus.INTERNAL_SERVER_ERROR, message);
    }

    public GatewayInternalException(String message, Throwable cause) {
        super(HttpStatus.INTERNAL_SERVER_ERROR, message, cause);
    }
}
