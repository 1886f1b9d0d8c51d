/*
 * Response records for browsing categorized metrics, dimensions and datasets. Items carry a
 * selection state with its category, pages add paging flags and the selected category, and a
 * counts record totals each resource kind.
 */
package com.renvanex.gateway.controller.mgmt.dto;

import java.util.List;

public final class MgmtCatalogDtos {

  private MgmtCatalogDtos() {}

  public record CatalogCategoryResponse(String id, String name, String parentId) {}

  public record CatalogSelectionCategoryResponse(String id, String name) {}

  public record CatalogSelectionResponse(String state, CatalogSelectionCategoryResponse category) {}

  public record CatalogItemResponse(String name, String displayName, CatalogSelectionResponse selection) {}

  public record CatalogPageResponse<T>(
      int total,
      int pageNumber,
      int pageSize,
      boolean hasNext,
      CatalogSelectionCategoryResponse selectedCategory,
      List<T> items) {}

  public record CatalogCountsResponse(int metrics, int dimensions, int datasets) {}
}
