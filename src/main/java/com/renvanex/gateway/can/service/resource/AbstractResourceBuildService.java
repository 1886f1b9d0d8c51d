/*
 * Shared helpers for the resource build services, which turn JSON request bodies into upstream
 * bodies through one ObjectMapper. Non-object bodies and blank required text are rejected with
 * GatewayValidationException.
 */
package com.renvanex.gateway.can.service.resource;

import com.renvanex.gateway.shared.exception.GatewayValidationException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

abstract class AbstractResourceBuildService {

    protected final ObjectMapper objectMapper;

    protected AbstractResourceBuildService(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    protected ObjectNode requireObject(JsonNode body) {
        if (body instanceof ObjectNode objectNode) {
            return objectNode;
        }
        throw new GatewayValidationException("JSON body must be an object");
    }

    protected ObjectNode objectNode(JsonNode node) {
        return node instanceof ObjectNode objectNode ? objectNode : null;
    }

    protected ArrayNode arrayNode(JsonNode node) {
        return node instanceof ArrayNode arrayNode ? arrayNode : null;
    }

    /**
     * Null or JSON null gives null; other nodes give asText, so the number 5 yields "5", and the
     * text is not trimmed.
     */
    protected String textValue(JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }
        return node.asText();
    }

    /**
     * Blank means empty or whitespace-only; an accepted value is returned untrimmed.
     */
    protected String requireText(String value, String message) {
        if (value == null || value.isBlank()) {
            throw new GatewayValidationException(message);
        }
        return value;
    }

    /**
     * Only null is skipped; an empty string is still written.
     */
    protected void putTextIfPresent(ObjectNode target, String fieldName, String value) {
        if (value == null) {
            return;
        }
        target.put(fieldName, value);
    }
}
