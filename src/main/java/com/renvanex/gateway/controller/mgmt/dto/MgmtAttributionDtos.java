/*
 * Groups the request and response records that carry attribution knowledge for a metric: factors
 * that hold a tree, dimensions that hold ordered levels, and correlations to other metrics.
 * Responses carry typed AttributionTree and AttributionLevel values. Create, update and validate
 * requests carry the same content as raw JsonNode, so conversion to the typed form happens outside
 * these records. Request flags are boxed Boolean, so an omitted flag arrives as null rather than
 * false.
 */
package com.renvanex.gateway.controller.mgmt.dto;

import com.renvanex.gateway.attribution.model.AttributionLevel;
import com.renvanex.gateway.attribution.model.AttributionTree;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public final class MgmtAttributionDtos {

  /**
   * Exists only to hold nested records and is never instantiated.
   */
  private MgmtAttributionDtos() {}

  public record AttributionMetricResponse(String name, String displayName, boolean isMissing) {}

  public record AttributionMetricRefResponse(String name, String displayName) {}

  public record AttributionFactorResponse(
      String id,
      String name,
      boolean isDefault,
      boolean enabled,
      AttributionTree tree,
      String remark,
      long updatedAt,
      String updatedBy) {}

  public record AttributionDimensionResponse(
      String id,
      String name,
      boolean isDefault,
      boolean enabled,
      List<AttributionLevel> levels,
      String remark,
      long updatedAt,
      String updatedBy) {}

  /**
   * Unlike the other responses, isMissing here is a boxed Boolean, so it can serialize as null.
   */
  public record AttributionCorrelationResponse(
      String id,
      String relatedMetric,
      String relatedMetricDisplayName,
      Boolean isMissing,
      String direction,
      String description,
      boolean enabled,
      long updatedAt,
      String updatedBy) {}

  /**
   * Combines everything known for one metric: its reference plus the three knowledge lists.
   */
  public record AttributionDetailResponse(
      AttributionMetricRefResponse metric,
      List<AttributionFactorResponse> factors,
      List<AttributionDimensionResponse> dimensions,
      List<AttributionCorrelationResponse> correlations) {}

  public record AttributionValidationResponse(boolean valid, List<String> errors) {}

  // 新建 / 修改请求：tree / levels 字段用通用 JSON。
  public record AttributionFactorCreateRequest(
      String tenantId,
      String metricName,
      String name,
      Boolean isDefault,
      Boolean enabled,
      JsonNode tree,
      String remark) {}

  /**
   * Has the same fields as the create request and no id, so the record itself does not name which
   * factor it updates.
   */
  public record AttributionFactorUpdateRequest(
      String tenantId,
      String metricName,
      String name,
      Boolean isDefault,
      Boolean enabled,
      JsonNode tree,
      String remark) {}

  public record AttributionFactorValidateRequest(
      String tenantId,
      String metricName,
      JsonNode tree) {}

  public record AttributionDimensionCreateRequest(
      String tenantId,
      String metricName,
      String name,
      Boolean isDefault,
      Boolean enabled,
      JsonNode levels,
      String remark) {}

  public record AttributionDimensionUpdateRequest(
      String tenantId,
      String metricName,
      String name,
      Boolean isDefault,
      Boolean enabled,
      JsonNode levels,
      String remark) {}

  public record AttributionCorrelationCreateRequest(
      String tenantId,
      String metricName,
      String relatedMetric,
      String direction,
      String description,
      Boolean enabled) {}

  /**
   * Unlike create, there is no relatedMetric, so this body cannot change which metric the
   * correlation points at.
   */
  public record AttributionCorrelationUpdateRequest(
      String tenantId,
      String metricName,
      String direction,
      String description,
      Boolean enabled) {}
}
