/*
 * Picks one message from an upstream error body. It takes the first of errorMsg, detailErrorMsg
 * and message that is non-blank and not the literal text "null". If none qualifies, it builds a
 * label from a non-200 code, and otherwise returns "unknown". A null body gives "no response".
 */
package com.renvanex.gateway.can.client;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Extracts a single human-readable error message from a CAN response body.
 *
 * <p>Precedence: {@code errorMsg} → {@code detailErrorMsg} → {@code message} → code-based generic.
 */
public final class CanErrorMessageExtractor {

    private CanErrorMessageExtractor() {}

    public static String extractAnymetricsErrorMessage(JsonNode response) {
        if (response == null) return "no response";
        String msg = firstNonBlank(
                response.path("errorMsg").asText(null),
                response.path("detailErrorMsg").asText(null),
                response.path("message").asText(null)
        );
        if (msg != null) return msg;
        String code = response.path("code").asText(null);
        // For example, code "500" with no message fields gives "CAN error code: 500". Code "200",
        // a blank code or a missing code all fall through to "unknown".
        if (code != null && !code.isBlank() && !"200".equals(code)) {
            return "CAN error code: " + code;
        }
        return "unknown";
    }

    private static String firstNonBlank(String... candidates) {
        for (String s : candidates) {
            // asText(null) on a missing field yields null, and the "null" check also rejects a
            // field whose text is that literal word.
            if (s != null && !s.isBlank() && !"null".equals(s)) return s;
        }
        return null;
    }
}
