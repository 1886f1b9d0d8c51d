package com.renvanex.gateway.attribution.model;

/**
 * 归因二级标签。
 */
public record AttributionCorrelation(
        String id,
        String tenantId,
        String metricName,
        String relatedMetric,
        String relatedMetricDisplayName,
        Boolean isMissing,
        String direction,
        String description,
        boolean enabled,
        long updatedAt,
        String updatedBy) {}
