package com.renvanex.gateway.attribution.model;

/**
 * 归因指标摘要。
 *
 * @param metricName         指标名
 * @param metricDisplayName  展示名
 * @param isMissing          元数据缺失标识
 */
public record AttributionMetricSummary(String metricName, String metricDisplayName, boolean isMissing) {}
