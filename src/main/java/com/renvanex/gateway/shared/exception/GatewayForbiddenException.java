/*
 * GatewayException fixed at HTTP 403 Forbidden; the global handler logs it only at debug level.
 */
package com.renvanex.gateway.shared.exception;

import org.springframework.http.HttpStatus;

public class GatewayForbiddenException extends GatewayException {
    public GatewayForbiddenException(String message) {
        super(HttpStatus.FORBIDDEN, message);
    }
}
