/*
 * Groups the Jackson-bound request bodies for create, update and delete calls on categories,
 * datasets, metrics, dimensions and relations. Each record is immutable and is built by Jackson
 * through its canonical constructor. Nested records such as DatasetSourceInfo, DatasetColumn and
 * RelationCondition carry the same per-record naming, so the snake_case rule holds at every depth.
 * No component is primitive, so every field missing from the JSON arrives as null.
 */
package com.renvanex.gateway.controller.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

/**
 * Holder for the /api/resource/* request records. It is never instantiated.
 *
 * <p>请求 JSON 为 snake_case（例如 dataset_display_name），故每个 record 单独声明 SnakeCaseStrategy；
 * 全局 mapper 仍为 camelCase。未知字段忽略。JsonNode 字段原样保留，Boolean 为 null 表示未给出。
 */
public final class CanResourceRequest {

    /**
     * The private constructor blocks instantiation; callers use only the nested record types.
     */
    private CanResourceRequest() {}

    /**
     * With SnakeCaseStrategy, the JSON key category_type binds to categoryType, and likewise
     * category_name, parent_id and front_id. Sending categoryType in camelCase leaves the
     * component null, because unknown keys are ignored rather than rejected.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record CategoryCreate(String categoryType, String categoryName, String parentId, String frontId) {}

    /**
     * Same fields as CategoryCreate, plus category_id.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record CategoryUpdate(
            String categoryType, String categoryId, String categoryName, String parentId, String frontId) {}

    /**
     * Bound from category_id and category_type.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record CategoryDelete(String categoryId, String categoryType) {}

    /**
     * source_info and def_columns bind to the nested records below; an absent def_columns gives a
     * null list, not an empty one.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record DatasetCreate(
            String datasetName,
            String datasetDisplayName,
            String description,
            String categoryId,
            DatasetSourceInfo sourceInfo,
            List<DatasetColumn> defColumns) {}

    /**
     * Has the same components as DatasetCreate, so JSON valid for one binds to the other.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record DatasetUpdate(
            String datasetName,
            String datasetDisplayName,
            String description,
            String categoryId,
            DatasetSourceInfo sourceInfo,
            List<DatasetColumn> defColumns) {}

    /**
     * A body of just {"dataset_name": "x"} fills the only component; an empty body leaves it null.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record DatasetDelete(String datasetName) {}

    /** type 为 TABLE / SQL / FILE，分别读取 catalog+schema+table / sql / file_id */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record DatasetSourceInfo(
            String type, String catalog, String schema, String table, String sql, String fileId) {}

    /**
     * The multi-word keys here are display_name, origin_data_type and source_column; a key such as
     * expr binds unchanged.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record DatasetColumn(
            String name,
            String displayName,
            String description,
            String type,
            String expr,
            String originDataType,
            String sourceColumn) {}

    /** caliber 原样透传，其内部 key 为 camelCase */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record MetricCreate(
            String metricName,
            String metricDisplayName,
            String type,
            JsonNode caliber,
            Boolean isPublish,
            String owner,
            String businessOwner,
            String businessCaliber,
            String unit,
            String metricCategoryId,
            Boolean isNewDimensionDefaultEnable,
            JsonNode availableDimensions,
            JsonNode disableDimensions,
            JsonNode basicAttributes,
            JsonNode businessAttributes,
            JsonNode technicalAttributes,
            JsonNode managementAttributes) {}

    /**
     * Mirrors MetricCreate component for component. isPublish binds from is_publish because the
     * strategy inserts an underscore before each capital letter, and isNewDimensionDefaultEnable
     * binds from is_new_dimension_default_enable in the same way.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record MetricUpdate(
            String metricName,
            String metricDisplayName,
            String type,
            JsonNode caliber,
            Boolean isPublish,
            String owner,
            String businessOwner,
            String businessCaliber,
            String unit,
            String metricCategoryId,
            Boolean isNewDimensionDefaultEnable,
            JsonNode availableDimensions,
            JsonNode disableDimensions,
            JsonNode basicAttributes,
            JsonNode businessAttributes,
            JsonNode technicalAttributes,
            JsonNode managementAttributes) {}

    /**
     * Bound from metric_name.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record MetricDelete(String metricName) {}

    /**
     * dimension_category_id and value_list are the less obvious keys; config and value_list accept
     * any JSON shape, since they are JsonNode.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record DimensionCreate(
            String dimensionName,
            String datasetName,
            String dimensionDisplayName,
            String dimensionCategoryId,
            String dimensionDescription,
            JsonNode config,
            JsonNode valueList,
            Boolean isPublish,
            JsonNode basicAttributes,
            JsonNode businessAttributes,
            JsonNode technicalAttributes,
            JsonNode managementAttributes) {}

    /**
     * Same components as DimensionCreate, including dataset_name.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record DimensionUpdate(
            String dimensionName,
            String datasetName,
            String dimensionDisplayName,
            String dimensionCategoryId,
            String dimensionDescription,
            JsonNode config,
            JsonNode valueList,
            Boolean isPublish,
            JsonNode basicAttributes,
            JsonNode businessAttributes,
            JsonNode technicalAttributes,
            JsonNode managementAttributes) {}

    /**
     * Bound from dimension_name.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record DimensionDelete(String dimensionName) {}

    /**
     * relation_conditions binds to a list of RelationCondition, each holding a src_expr and
     * dst_expr pair.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record RelationCreate(
            String srcDatasetName,
            String dstDatasetName,
            String relationName,
            String relationDisplayName,
            String type,
            List<RelationCondition> relationConditions) {}

    /**
     * Adds relation_id to RelationCreate's fields. The component order differs, but JSON binds by
     * name, so the order does not matter.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record RelationUpdate(
            String relationId,
            String srcDatasetName,
            String dstDatasetName,
            String type,
            String relationName,
            String relationDisplayName,
            List<RelationCondition> relationConditions) {}

    /**
     * Bound from relation_id.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record RelationDelete(String relationId) {}

    /**
     * Example: {"src_expr": "a.id", "dst_expr": "b.a_id"} binds to srcExpr "a.id" and dstExpr
     * "b.a_id".
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record RelationCondition(String srcExpr, String dstExpr) {}
}
