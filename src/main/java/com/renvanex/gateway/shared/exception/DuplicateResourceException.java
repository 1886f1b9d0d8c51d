/*
 * Unchecked exception carrying only a message; unlike GatewayException subclasses, it has no HTTP
 * status.
 */
package com.renvanex.gateway.shared.exception;

public class DuplicateResourceException extends RuntimeException {
    public DuplicateResourceException(String message) {
        super(message);
    }
}
