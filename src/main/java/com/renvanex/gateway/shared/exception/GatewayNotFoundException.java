/*
 * GatewayException fixed at HTTP 404 Not Found; the global handler logs it only at debug level.
 */
package com.renvanex.gateway.shared.exception;

import org.springframework.http.HttpStatus;

public class GatewayNotFoundException extends GatewayException {
    public GatewayNotFoundException(String message) {
        super(HttpStatus.NOT_FOUND, message);
    }
}
