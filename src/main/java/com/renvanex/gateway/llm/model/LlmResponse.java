package com.renvanex.gateway.llm.model;

/**
 * Structured LLM chat response.
 *
 * <p>{@code finishReason} is the reason reported by the upstream; {@code "length"}
 * means the output was cut off by the token limit.</p>
 */
public record LlmResponse(String content, String finishReason) {

    /**
     * Only the upstream's "length" reason counts as truncated; a null finishReason never does.
     */
    public boolean isTruncated() {
        return "length".equals(finishReason);
    }

    public boolean isEmpty() {
        return content == null || content.isBlank();
    }
}
