/*
 * GatewayException fixed at HTTP 400 Bad Request; the global handler logs it only at debug level.
 */
package com.renvanex.gateway.shared.exception;

import org.springframework.http.HttpStatus;

public class GatewayValidationException extends GatewayException {
    public GatewayValidationException(String message) {
        super(HttpStatus.BAD_REQUEST, message);
    }
}
