package com.renvanex.gateway.synonym.model;

/**
 * 单次 LLM 调用失败的分类。
 *
 * <p>{@link #retryable} 表示该类错误是否值得重试：
 * <ul>
 *   <li>{@link #READ_TIMEOUT} — 读取超时：可重试。
 *   <li>{@link #HTTP_5XX} / {@link #HTTP_429} — 上游服务暂时不可用 / 限流：可重试。
 *   <li>{@link #HTTP_4XX_NON_429} — 其他客户端错误：不可重试。
 *   <li>{@link #DNS_FAIL} / {@link #CONNECT_REFUSED} — 地址不可解析 / 连接被拒：不可重试。
 *   <li>{@link #EMPTY_RESPONSE} — 响应内容为空：不可重试。
 *   <li>{@link #PARSE_EMPTY} — 输出非空但解析后 0 条：不可重试。
 *   <li>{@link #PARSE_ERROR} / {@link #CONFIG_ERROR} / {@link #UNEXPECTED} — 解析、配置或其他错误：
 *       不可重试。
 * </ul>
 */
public enum ErrorKind {
    /**
     * Only the first three constants are retryable; every later one, including a DNS failure and a
     * 4xx other than 429, is not.
     */
    READ_TIMEOUT(true),
    HTTP_5XX(true),
    HTTP_429(true),
    HTTP_4XX_NON_429(false),
    DNS_FAIL(false),
    CONNECT_REFUSED(false),
    EMPTY_RESPONSE(false),
    PARSE_EMPTY(false),
    PARSE_ERROR(false),
    CONFIG_ERROR(false),
    UNEXPECTED(false);

    /**
     * Fixed per constant where it is declared.
     */
    private final boolean retryable;

    ErrorKind(boolean retryable) {
        this.retryable = retryable;
    }

    public boolean isRetryable() {
        return retryable;
    }
}
