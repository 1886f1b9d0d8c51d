/*
 * Immutable payload for saving a correlation; the Boolean enabled can arrive as null, unlike a
 * primitive.
 */
package com.renvanex.gateway.attribution.dto;

public record CorrelationSaveRequest(
        String tenantId,
        String metricName,
        String relatedMetric,
        String direction,
        String description,
        Boolean enabled) {}
