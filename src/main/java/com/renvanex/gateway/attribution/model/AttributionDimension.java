package com.renvanex.gateway.attribution.model;

import java.util.List;

/**
 * 归因自定义维度。
 *
 * <p>{@code levels} 每项为 {@link AttributionLevel}。
 */
public record AttributionDimension(
        String id,
        String tenantId,
        String metricName,
        String name,
        boolean isDefault,
        boolean enabled,
        List<AttributionLevel> levels,
        String remark,
        long updatedAt,
        String updatedBy) {}
