package com.renvanex.gateway.scheduler.model;

import com.renvanex.gateway.dimension.service.DimensionValueSampler;
import com.renvanex.gateway.scheduler.service.DeltaComputer;

import java.util.Map;

/**
 * 一次成功同步的前后快照，供 SyncHistoryService 计算 delta 与统计。
 *
 * @param samplingStats 维度值采样统计，可为 null
 */
public record SyncOutcome(
    Map<String, DeltaComputer.MetricKey> oldMetrics,
    Map<String, DeltaComputer.MetricKey> newMetrics,
    Map<String, DeltaComputer.DimensionKey> oldDims,
    Map<String, DeltaComputer.DimensionKey> newDims,
    DimensionValueSampler.Stats samplingStats) {}
