package com.renvanex.gateway.scheduler.model;

/**
 * sync_history_delta 的一行。
 *
 * @param type 指标类型或维度数据类型（列 value_type）
 */
public record SyncHistoryDelta(
    long id,
    long historyId,
    String resourceType,
    String changeType,
    String name,
    String displayName,
    String type,
    String summary) {}
