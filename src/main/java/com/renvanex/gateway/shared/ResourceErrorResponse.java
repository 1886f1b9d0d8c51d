/*
 * Turns raw error text into a short public message and an optional trace id, and writes them as a
 * small JSON object. parse removes a leading "ERROR:", splits off a trailing "traceId=...", then a
 * known "[Source]" label, and removes upstream code tokens from what remains. publicError and
 * traceId each run parse on the same input, so one message yields a matching pair. jsonBody builds
 * and escapes the JSON by hand.
 */
package com.renvanex.gateway.shared;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts internal error bodies into user-facing JSON responses for {@code /api/resource/*} paths.
 */
public final class ResourceErrorResponse {

    /**
     * Only these four labels count as a source; any other bracketed prefix stays part of the body.
     */
    private static final Pattern SOURCE_PREFIX =
            Pattern.compile("^\\[(Anymetrics|Semantic|Upstream|Gateway)]\\s+(.+)$", Pattern.DOTALL);
    /**
     * The trace id must follow whitespace, contain only letters, digits and hyphens, and end the
     * text; the lazy first group keeps the message before it.
     */
    private static final Pattern TRACE_ID_SUFFIX =
            Pattern.compile("^(.*?)(?:\\s+traceId=([A-Za-z0-9-]+))\\s*$", Pattern.DOTALL);
    /**
     * Matches a code token of two or more capitals, four or more digits and '#', such as "AB1234#
     * ", at the very start.
     */
    private static final Pattern LEADING_UPSTREAM_CODE =
            Pattern.compile("^[A-Z]{2,}\\d{4,}#\\s*");
    private static final Pattern INLINE_UPSTREAM_CODE_AFTER_COMMA =
            Pattern.compile(",\\s*[A-Z]{2,}\\d{4,}#\\s*");
    private static final Pattern INLINE_UPSTREAM_CODE_AFTER_COLON =
            Pattern.compile(":\\s*[A-Z]{2,}\\d{4,}#\\s*");

    private ResourceErrorResponse() {}

    public static boolean isResourcePath(String path) {
        return path != null && path.startsWith("/api/resource/");
    }

    /**
     * The plain body is preferred; the message is used only when the plain body is null or blank.
     */
    public static String publicError(String plainBody, String fallbackMessage) {
        return parse(firstNonBlank(plainBody, fallbackMessage)).publicError();
    }

    public static String traceId(String plainBody, String fallbackMessage) {
        return parse(firstNonBlank(plainBody, fallbackMessage)).traceId();
    }

    /**
     * When the trace id is null or blank, the trace_id key is left out.
     */
    public static String jsonBody(String error, String traceId) {
        StringBuilder out = new StringBuilder();
        out.append("{\"status\":\"failed\",\"error\":\"").append(escapeJson(error)).append("\"");
        if (traceId != null && !traceId.isBlank()) {
            out.append(",\"trace_id\":\"").append(escapeJson(traceId)).append("\"");
        }
        out.append('}');
        return out.toString();
    }

    /**
     * Same cleaning as publicError, but without the bracketed label, so "[Semantic] bad field"
     * comes back as "bad field".
     */
    public static String sanitizeMessageBody(String message) {
        ParsedError parsed = parse(message);
        return stripSourcePrefix(parsed.publicError());
    }

    private static String stripErrorPrefix(String text) {
        if (text == null) {
            return "";
        }
        String trimmed = text.strip();
        if (trimmed.startsWith("ERROR:")) {
            return trimmed.substring("ERROR:".length()).strip();
        }
        return trimmed;
    }

    /**
     * Trace: "ERROR: [Semantic] AB1234# bad field traceId=x-9" gives trace id "x-9", source
     * "Semantic", body "bad field", and public error "[Semantic] bad field". Null or blank input
     * becomes "unknown".
     */
    private static ParsedError parse(String rawMessage) {
        String text = stripErrorPrefix(firstNonBlank(rawMessage, "unknown"));
        String traceId = null;
        Matcher traceMatcher = TRACE_ID_SUFFIX.matcher(text);
        // The trace id is cut off before the source check, so SOURCE_PREFIX never sees it.
        if (traceMatcher.matches()) {
            text = firstNonBlank(traceMatcher.group(1), "").strip();
            traceId = blankToNull(traceMatcher.group(2));
        }

        Matcher sourceMatcher = SOURCE_PREFIX.matcher(text);
        String source = null;
        String body = text;
        if (sourceMatcher.matches()) {
            source = sourceMatcher.group(1);
            body = sourceMatcher.group(2);
        }

        String cleanedBody = sanitizeUpstreamCodes(body);
        return new ParsedError(formatPublicError(source, cleanedBody), traceId);
    }

    /**
     * With no recognised source, "[Gateway]" is used, so "[Other] x" becomes "[Gateway] [Other]
     * x".
     */
    private static String formatPublicError(String source, String body) {
        String cleanedBody = firstNonBlank(body, "unknown");
        if (source != null && !source.isBlank()) {
            return "[" + source + "] " + cleanedBody;
        }
        return "[Gateway] " + cleanedBody;
    }

    private static String sanitizeUpstreamCodes(String text) {
        String cleaned = firstNonBlank(text, "unknown").strip();
        cleaned = LEADING_UPSTREAM_CODE.matcher(cleaned).replaceFirst("");
        // The comma replacement runs first: "failed, XY12345# detail" becomes "failed: detail",
        // and "failed: XY12345# detail" is handled by the colon pass.
        cleaned = INLINE_UPSTREAM_CODE_AFTER_COMMA.matcher(cleaned).replaceAll(": ");
        cleaned = INLINE_UPSTREAM_CODE_AFTER_COLON.matcher(cleaned).replaceAll(": ");
        cleaned = cleaned.strip();
        // If removing codes leaves nothing, the result is "unknown" rather than empty.
        return cleaned.isBlank() ? "unknown" : cleaned;
    }

    private static String stripSourcePrefix(String text) {
        if (text == null || text.isBlank() || text.charAt(0) != '[') {
            return firstNonBlank(text, "");
        }
        int end = text.indexOf(']');
        // With no ']' or nothing after it, the text is returned unchanged, so a bare "[x]" is
        // kept.
        if (end < 0 || end + 1 >= text.length()) {
            return text;
        }
        return text.substring(end + 1).stripLeading();
    }

    /**
     * A null fallback becomes "", so callers never get null from here.
     */
    private static String firstNonBlank(String primary, String fallback) {
        if (primary != null && !primary.isBlank()) {
            return primary;
        }
        return fallback == null ? "" : fallback;
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }

    private static String escapeJson(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '"') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                // control characters (e.g. newlines in exception messages) must be escaped in JSON strings
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private record ParsedError(String publicError, String traceId) {}
}
