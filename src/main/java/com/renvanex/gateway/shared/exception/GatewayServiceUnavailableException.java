/*
 * GatewayException fixed at HTTP 503; as a 5xx error, the global handler logs it at error level
 * with its stack trace.
 */
package com.renvanex.gateway.shared.exception;

import org.springframework.http.HttpStatus;

public class GatewayServiceUnavailableException extends GatewayException {
    public GatewayServiceUnavailableException(String message) {
        super(HttpStatus.SERVICE_UNAVAILABLE, message);
    }
}
