package com.renvanex.gateway.shared.exception;

import java.util.regex.Pattern;

import org.springframework.http.HttpStatus;

/**
 * Maps Anymetrics / Semantic Layer / upstream business or gateway-level errors to HTTP.
 *
 * HTTP status mapping:
 *   ANYMETRICS  -> 400
 *   SEMANTIC    -> 400
 *   UPSTREAM    -> 502
 */
public class UpstreamBusinessException extends GatewayException {

    public enum Source {
        ANYMETRICS,
        SEMANTIC,
        UPSTREAM
    }

    /**
     * Matches a message that is only an unfilled placeholder, such as "{0}" or "{1,varchar}", with
     * optional surrounding whitespace.
     */
    private static final Pattern PLACEHOLDER_ONLY =
            Pattern.compile("^\\s*\\{\\d+(?:,[^}]*)?\\}\\s*$");

    private static final String PLACEHOLDER_FALLBACK =
            "Upstream returned no detail (possibly unknown user/tenant or unmapped error)";

    private final Source source;
    /**
     * This is kept for callers only. The HTTP status comes from the source alone.
     */
    private final Integer upstreamStatusCode;

    public UpstreamBusinessException(Source source, String message) {
        this(source, message, null);
    }

    public UpstreamBusinessException(Source source, String message, Integer upstreamStatusCode) {
        // sanitize runs before the message is stored, so getMessage never returns blank text or a
        // bare placeholder.
        super(statusFor(source), sanitize(message));
        this.source = source;
        this.upstreamStatusCode = upstreamStatusCode;
    }

    /**
     * If the message is blank or nothing more than an un-filled {@code {N}} or {@code {N,varchar}}
     * placeholder, replace it with a readable fallback.
     */
    static String sanitize(String message) {
        if (message == null || message.isBlank()) return PLACEHOLDER_FALLBACK;
        if (PLACEHOLDER_ONLY.matcher(message).matches()) return PLACEHOLDER_FALLBACK;
        return message;
    }

    public Source getSource() { return source; }
    public Integer getUpstreamStatusCode() { return upstreamStatusCode; }

    /** Source-prefixed plain-text body. */
    @Override
    public String toPlainBody() {
        // Produces e.g. "ERROR: [Semantic] bad field". These labels match ResourceErrorResponse's
        // SOURCE_PREFIX, so the tag is recognized there.
        return "ERROR: [" + toLabel(source) + "] " + getMessage();
    }

    private static HttpStatus statusFor(Source s) {
        // The switch is exhaustive over Source. A new constant needs a case here, one in toLabel,
        // and a label in SOURCE_PREFIX.
        return switch (s) {
            case ANYMETRICS, SEMANTIC -> HttpStatus.BAD_REQUEST;
            case UPSTREAM -> HttpStatus.BAD_GATEWAY;
        };
    }

    private static String toLabel(Source s) {
        return switch (s) {
            case ANYMETRICS -> "Anymetrics";
            case SEMANTIC -> "Semantic";
            case UPSTREAM -> "Upstream";
        };
    }
}
