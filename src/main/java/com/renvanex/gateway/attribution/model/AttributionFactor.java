package com.renvanex.gateway.attribution.model;

/**
 * 归因因子。
 *
 * <p>{@code tree} 反序列化自列 tree_json。
 */
public record AttributionFactor(
        String id,
        String tenantId,
        String metricName,
        String name,
        boolean isDefault,
        boolean enabled,
        AttributionTree tree,
        String remark,
        long updatedAt,
        String updatedBy) {}
