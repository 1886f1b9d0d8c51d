package com.renvanex.gateway.dimension.model;

import java.util.List;

/**
 * 维度信息
 *
 * @param dataType    上游 originDataType
 * @param sampleValues 采样值，可为 null
 * @param attributes  详情接口属性，可为 null
 * @param rawJson     /dimension/detail 的 data 节点原文，可为 null
 * @param descText    小写 description 加上租户维度索引 key 的属性值，可为 null
 */
public record DimensionInfo(
        String dimName,
        String displayName,
        String description,
        String dataType,
        List<String> sampleValues,
        DimensionAttributes attributes,
        String rawJson,
        String descText
) {

    public DimensionInfo withSampleValues(List<String> sampleValues) {
        return new DimensionInfo(dimName, displayName, description, dataType,
                sampleValues, attributes, rawJson, descText);
    }

    public DimensionInfo withAttributes(DimensionAttributes attributes) {
        return new DimensionInfo(dimName, displayName, description, dataType,
                sampleValues, attributes, rawJson, descText);
    }

    public DimensionInfo withRawJson(String rawJson) {
        return new DimensionInfo(dimName, displayName, description, dataType,
                sampleValues, attributes, rawJson, descText);
    }

    public DimensionInfo withDescText(String descText) {
        return new DimensionInfo(dimName, displayName, description, dataType,
                sampleValues, attributes, rawJson, descText);
    }
}
