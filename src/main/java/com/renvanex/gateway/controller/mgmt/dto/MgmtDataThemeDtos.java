/*
 * Request and response records for data themes, which group metrics, dimensions and datasets. A
 * detail response repeats the summary fields and adds selections, split per resource kind into
 * category groups and directly added members. Write requests set a theme's main fields, its member
 * names per kind, or its categories, each scoped by tenantId.
 */
package com.renvanex.gateway.controller.mgmt.dto;

import java.util.List;

public final class MgmtDataThemeDtos {

  private MgmtDataThemeDtos() {}

  public record DataThemeSummaryResponse(
      String id,
      String name,
      String description,
      int metricCount,
      int dimensionCount,
      int datasetCount,
      long updatedAt) {}

  public record ThemeResourceResponse(
      String name,
      String displayName,
      boolean isMissing) {}

  /**
   * memberCount is a field of its own, so nothing in the record forces it to equal members.size().
   */
  public record ThemeSelectionCategoryGroupResponse(
      String categoryId,
      String categoryName,
      int memberCount,
      List<ThemeResourceResponse> members) {}

  public record ThemeSelectionBucketResponse(
      List<ThemeSelectionCategoryGroupResponse> categoryGroups,
      List<ThemeResourceResponse> directMembers) {}

  public record ThemeSelectionsResponse(
      ThemeSelectionBucketResponse metrics,
      ThemeSelectionBucketResponse dimensions,
      ThemeSelectionBucketResponse datasets) {}

  /**
   * Repeats each summary field instead of nesting the summary, so list and detail JSON share the
   * same top-level shape.
   */
  public record DataThemeDetailResponse(
      String id,
      String name,
      String description,
      int metricCount,
      int dimensionCount,
      int datasetCount,
      long updatedAt,
      ThemeSelectionsResponse selections) {}

  // 主数据写请求
  public record DataThemeCreateRequest(String tenantId, String name, String description) {}

  public record DataThemeUpdateRequest(String tenantId, String name, String description) {}

  public record ThemeMetricMembersRequest(String tenantId, List<String> metricNames) {}

  public record ThemeDimensionMembersRequest(String tenantId, List<String> dimNames) {}

  public record ThemeDatasetMembersRequest(String tenantId, List<String> datasetNames) {}

  public record DataThemeCategoryRequest(String categoryId, String categoryName) {}

  public record DataThemeCategoriesRequest(
      String tenantId,
      List<DataThemeCategoryRequest> categories) {}
}
