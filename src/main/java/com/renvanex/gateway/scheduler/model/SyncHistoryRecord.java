package com.renvanex.gateway.scheduler.model;

import java.util.Map;

/**
 * sync_history 的一行。
 *
 * @param status        RUNNING / SUCCESS / PARTIAL_SUCCESS / FAILED
 * @param resourceStats resource_stats_json 解码结果
 */
public record SyncHistoryRecord(
    long id,
    String tenantId,
    String trigger,
    String status,
    long startedAt,
    Long finishedAt,
    Long durationMs,
    Long prevSuccessId,
    String failureStage,
    String errorMessage,
    Map<String, ResourceStats> resourceStats) {}
