/*
 * Builds the JSON error body for /api/can/ requests, with success always false, the HTTP status as
 * a string code and no trace id.
 */
package com.renvanex.gateway.shared;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Error body returned for {@code /api/can/*} requests.
 */
@JsonInclude(JsonInclude.Include.ALWAYS)
public record CanErrorEnvelope(boolean success, String code, String errorMsg, Object traceId) {

    /**
     * For example, of(404, "x") yields success false, code "404", errorMsg "x" and a null traceId,
     * which JsonInclude.ALWAYS still writes out.
     */
    public static CanErrorEnvelope of(int httpStatus, String message) {
        return new CanErrorEnvelope(false, String.valueOf(httpStatus), message, null);
    }
}
