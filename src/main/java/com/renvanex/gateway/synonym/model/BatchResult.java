/*
 * Immutable outcome of running one batch. The factories build one of two shapes. A success carries
 * groups and a null errorKind. A failure carries an errorKind and a message with an immutable
 * empty group list. isSuccess tells the two apart by errorKind alone. Every result also carries
 * attempts, costMs and the truncated flag.
 */
package com.renvanex.gateway.synonym.model;

import com.renvanex.gateway.synonym.repository.SynonymRepository;

import java.util.List;

/**
 * 单批次执行的结果。
 *
 * <p>成功时 {@code errorKind} 为 null，失败时 groups 为空；通过 {@link #isSuccess()} 区分；
 * {@code truncated} 标记 LLM 输出是否被截断；总是携带 attempts 和 costMs 用于进度展示。
 */
public record BatchResult(
        List<SynonymRepository.SynonymRecord> groups,
        ErrorKind errorKind,
        String errorMessage,
        int attempts,
        long costMs,
        boolean truncated) {

    /**
     * This overload always records truncated as false; use the four-argument overload when the
     * output was cut off.
     */
    public static BatchResult success(
            List<SynonymRepository.SynonymRecord> groups,
            int attempts,
            long costMs) {
        return new BatchResult(groups, null, null, attempts, costMs, false);
    }

    public static BatchResult failure(
            ErrorKind kind, String errorMessage, int attempts, long costMs) {
        // List.of() is immutable and empty, so a failure's groups are never null.
        return new BatchResult(List.of(), kind, errorMessage, attempts, costMs, false);
    }

    /** 创建一个成功结果，并带上截断标记（errorMessage 为 null）。 */
    public static BatchResult success(
            List<SynonymRepository.SynonymRecord> groups,
            int attempts,
            long costMs,
            boolean truncated) {
        return new BatchResult(groups, null, null, attempts, costMs, truncated);
    }

    public static BatchResult failure(
            ErrorKind kind, String errorMessage, int attempts, long costMs, boolean truncated) {
        return new BatchResult(List.of(), kind, errorMessage, attempts, costMs, truncated);
    }

    public boolean isSuccess() {
        // Only errorKind decides success; groups and errorMessage are not consulted.
        return errorKind == null;
    }
}
