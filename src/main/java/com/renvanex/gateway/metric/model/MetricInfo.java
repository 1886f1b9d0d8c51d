/*
 * API view of a metric that carries a dimension count and, optionally, the dimension list itself.
 * Null components are left out when Jackson serializes it. withFilteredDimensions narrows the list
 * and keeps the count in step with it.
 */
package com.renvanex.gateway.metric.model;

import com.renvanex.gateway.dimension.model.DimensionInfo;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Set;

/**
 * With NON_NULL, an instance built by the nine-argument constructor has no "dimensions" key in its
 * JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record MetricInfo(
        String metricCode,
        String metricName, 
        String displayName,
        String description,
        String type,
        String unit,
        String owner,
        String status,
        Integer dimensionCount,
        List<DimensionInfo> dimensions
) {

    /** 兼容构造器 (dimensions 默认 null） */
    public MetricInfo(String metricCode, String metricName, String displayName, String description,
                      String type, String unit, String owner, String status, Integer dimensionCount) {
        this(metricCode, metricName, displayName, description, type, unit, owner, status, dimensionCount, null);
    }

    /** 仅保留 dimName 在 {@code allow} 中的维度
     *
     * @param allow 要保留的 dimName 集合
     * @return 过滤后的 MetricInfo，dimensionCount 同步更新；dimensions 为 null 时返回自身 */
    public MetricInfo withFilteredDimensions(Set<String> allow) {
        // With no list, the same instance is returned and dimensionCount is left as it was.
        if (dimensions == null) return this;
        // Original order is kept. For example, dimensions [a, b, c] with allow {a, c} gives [a, c]
        // and a count of 2. allow must be non-null whenever any dimension exists.
        List<DimensionInfo> filtered = dimensions.stream()
                .filter(d -> allow.contains(d.dimName()))
                .toList();
        return new MetricInfo(metricCode, metricName, displayName, description,
                type, unit, owner, status, filtered.size(), filtered);
    }

}
