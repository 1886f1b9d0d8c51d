package com.renvanex.gateway.synonym.model;

/**
 * Job 生命周期状态。
 *
 * <ul>
 *   <li>{@link #RUNNING} — 仍在执行中。
 *   <li>{@link #SUCCESS} — 全批成功。
 *   <li>{@link #SUCCESS_WITH_FAILURES} — 至少一个批次 FAILED，但有 SUCCESS。
 *   <li>{@link #FAILED} — 全批失败。
 * </ul>
 */
public enum JobStatus {
    /**
     * Every job starts here; any other value makes isTerminal() true.
     */
    RUNNING,
    SUCCESS,
    SUCCESS_WITH_FAILURES,
    FAILED
}
