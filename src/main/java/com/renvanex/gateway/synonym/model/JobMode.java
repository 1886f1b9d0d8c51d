package com.renvanex.gateway.synonym.model;

/**
 * Job 模式：手动 | 自动。
 *
 * <ul>
 *   <li>{@link #MANUAL} — 由用户手动触发。
 *   <li>{@link #AUTO} — 自动触发。
 * </ul>
 */
public enum JobMode {
    /**
     * Kept on the job as given at creation and never changed afterwards.
     */
    MANUAL,
    AUTO
}
