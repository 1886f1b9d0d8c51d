/*
 * Recursive formula tree: an expression plus items, where each Item may hold another
 * AttributionTree as children. Null fields are omitted from JSON except children, which both the
 * record component and its accessor mark ALWAYS, so a leaf writes "children": null.
 */
package com.renvanex.gateway.attribution.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * 归因树。
 *
 * <p>{@code children} 可为 null（叶子节点），序列化时始终输出。
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record AttributionTree(
        String expression,
        List<AttributionTree.Item> items) {

    /** 递归树节点：可代表存储指标，也可有子公式。 */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Item(
            String metricName,
            String metricDisplayName,
            Boolean isMissing,
            @JsonInclude(JsonInclude.Include.ALWAYS) AttributionTree children) {

        /** 存储指标节点的工厂：仅设置 metricName 与 children。 */
        public static Item storage(String metricName, AttributionTree children) {
            return new Item(metricName, null, null, children);
        }

        @JsonInclude(JsonInclude.Include.ALWAYS)
        public AttributionTree children() {
            return children;
        }
    }
}
