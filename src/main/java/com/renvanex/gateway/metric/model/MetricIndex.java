/*
 * Immutable index entry for one metric that carries its descriptive fields, search text fields,
 * dimension list and grouped attributes. The with* methods return copies with one field replaced.
 * The to* methods project the entry into a MetricInfo, either with only a dimension count or with
 * the list itself.
 */
package com.renvanex.gateway.metric.model;

import com.renvanex.gateway.dimension.model.DimensionInfo;

import java.util.List;

/**
 * 指标索引条目。
 *
 * @param dimensions   指标的维度列表
 * @param attributes   指标的属性（按 group 分组）
 */
public record MetricIndex(
        String metricCode,
        String metricName,
        String displayName,
        String description,
        String type,
        String unit,
        String owner,
        String status,
        String nameText,
        String descText,
        List<DimensionInfo> dimensions,
        MetricAttributes attributes) {

    /** 兼容构造器 (attributes 默认 MetricAttributes.EMPTY) */
    public MetricIndex(String metricCode, String metricName, String displayName, String description,
                       String type, String unit, String owner, String status,
                       String nameText, String descText, List<DimensionInfo> dimensions) {
        // Attributes default to the shared EMPTY instance, so they are never null through this
        // path.
        this(metricCode, metricName, displayName, description, type, unit, owner, status,
                nameText, descText, dimensions, MetricAttributes.EMPTY);
    }

    /** 返回副本，替换 descText */
    public MetricIndex withDescText(String newDescText) {
        // Every other field, attributes included, is carried over unchanged, and the original
        // record is left as it was.
        return new MetricIndex(metricCode, metricName, displayName, description, type, unit,
                owner, status, nameText, newDescText, dimensions, attributes);
    }

    /** 返回副本，替换 dimensions */
    public MetricIndex withDimensions(List<DimensionInfo> newDims) {
        return new MetricIndex(metricCode, metricName, displayName, description, type, unit,
                owner, status, nameText, descText, newDims, attributes);
    }

    /** 转为 MetricInfo，不带维度列表，仅含 dimensionCount */
    public MetricInfo toMetricInfo() {
        // nameText, descText and attributes are dropped in this projection; null dimensions give a
        // count of 0.
        return new MetricInfo(metricCode, metricName, displayName, description, type, unit,
                owner, status, dimensions != null ? dimensions.size() : 0);
    }

    /** 转为 MetricInfo，并附带维度列表 */
    public MetricInfo toMetricInfoWithDimensions() {
        // The list is passed by reference. When dimensions is null, the count is 0 and the list
        // stays null, so JSON output omits it.
        return new MetricInfo(metricCode, metricName, displayName, description, type, unit,
                owner, status, dimensions != null ? dimensions.size() : 0, dimensions);
    }
}
