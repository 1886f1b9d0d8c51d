/*
 * Immutable payload for saving a factor together with its AttributionTree; the Boolean flags can
 * arrive as null.
 */
package com.renvanex.gateway.attribution.dto;

import com.renvanex.gateway.attribution.model.AttributionTree;

public record FactorSaveRequest(
        String tenantId,
        String metricName,
        String name,
        Boolean isDefault,
        Boolean enabled,
        AttributionTree tree,
        String remark) {}
