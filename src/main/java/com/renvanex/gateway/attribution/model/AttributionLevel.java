/*
 * One level of a dimension as a JSON value; null fields are left out of JSON, so a level built by
 * storage() serializes with only dimensionName.
 */
package com.renvanex.gateway.attribution.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * 归因维度层级项。
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record AttributionLevel(
        String dimensionName,
        String dimensionDisplayName,
        Boolean isMissing) {
    /** 存储维度的工厂：仅设置 dimensionName。 */
    public static AttributionLevel storage(String dimensionName) {
        return new AttributionLevel(dimensionName, null, null);
    }
}
