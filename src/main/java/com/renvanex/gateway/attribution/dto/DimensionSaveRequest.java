/*
 * Immutable payload for saving a dimension; the Boolean flags can be null, and levels holds the
 * AttributionLevel entries in list order.
 */
package com.renvanex.gateway.attribution.dto;

import com.renvanex.gateway.attribution.model.AttributionLevel;

import java.util.List;

public record DimensionSaveRequest(
        String tenantId,
        String metricName,
        String name,
        Boolean isDefault,
        Boolean enabled,
        List<AttributionLevel> levels,
        String remark) {}
