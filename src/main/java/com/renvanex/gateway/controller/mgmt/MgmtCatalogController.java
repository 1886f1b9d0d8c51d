/*
 * Serves read-only catalog browsing for the management console under /api/mgmt/catalog: metric and
 * dimension categories, paged metrics, dimensions and datasets, and item counts. Each endpoint
 * resolves the target tenant through MgmtApiSupport, calls CatalogBrowseService, and reshapes its
 * loosely typed results (a JsonNode for categories, maps for pages and counts) into
 * MgmtCatalogDtos records. Missing or mistyped values in those results become null, 0, false or an
 * empty list instead of errors. Each item's selection state relative to a theme is derived here,
 * either from an explicit selectionState or from an alreadyInTheme flag.
 */
package com.renvanex.gateway.controller.mgmt;

import com.renvanex.gateway.controller.mgmt.dto.MgmtCatalogDtos;
import com.renvanex.gateway.shared.ApiResponse;
import com.renvanex.gateway.theme.service.CatalogBrowseService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 管理控制台（/api/mgmt）— 目录浏览。
 */
@RestController
@RequestMapping("/api/mgmt/catalog")
public class MgmtCatalogController {

    /**
     * Source of all catalog data; every call gets the tenant resolved from the request.
     */
    private final CatalogBrowseService catalog;
    private final MgmtApiSupport support;

    public MgmtCatalogController(CatalogBrowseService catalog, MgmtApiSupport support) {
        this.catalog = catalog;
        this.support = support;
    }

    @GetMapping("/metric-categories")
    public ApiResponse<List<MgmtCatalogDtos.CatalogCategoryResponse>> listMetricCategories(HttpServletRequest req) {
        return ApiResponse.ok("ok", toCategoryResponses(catalog.listMetricCategories(support.targetTenantId(req))));
    }

    @GetMapping("/dimension-categories")
    public ApiResponse<List<MgmtCatalogDtos.CatalogCategoryResponse>> listDimensionCategories(HttpServletRequest req) {
        return ApiResponse.ok("ok", toCategoryResponses(catalog.listDimensionCategories(support.targetTenantId(req))));
    }

    /**
     * themeId is optional and passed through; the requested categoryId goes both to the service
     * and to the page mapper, which echoes it back as the selected category.
     */
    @GetMapping("/metrics")
    public ApiResponse<MgmtCatalogDtos.CatalogPageResponse<MgmtCatalogDtos.CatalogItemResponse>> listMetrics(@RequestParam(required = false) String categoryId,
                                                                                                              @RequestParam(required = false) String keyword,
                                                                                                              @RequestParam(defaultValue = "1") int pageNumber,
                                                                                                              @RequestParam(defaultValue = "50") int pageSize,
                                                                                                              @RequestParam(required = false) Long themeId,
                                                                                                              HttpServletRequest req) {
        return ApiResponse.ok("ok", toCatalogPageResponse(
            catalog.listMetrics(support.targetTenantId(req), categoryId, keyword, pageNumber, pageSize, themeId, true),
            categoryId));
    }

    @GetMapping("/dimensions")
    public ApiResponse<MgmtCatalogDtos.CatalogPageResponse<MgmtCatalogDtos.CatalogItemResponse>> listDimensions(@RequestParam(required = false) String categoryId,
                                                                                                                 @RequestParam(required = false) String keyword,
                                                                                                                 @RequestParam(defaultValue = "1") int pageNumber,
                                                                                                                 @RequestParam(defaultValue = "50") int pageSize,
                                                                                                                 @RequestParam(required = false) Long themeId,
                                                                                                                 HttpServletRequest req) {
        return ApiResponse.ok("ok", toCatalogPageResponse(
            catalog.listDimensions(support.targetTenantId(req), categoryId, keyword, pageNumber, pageSize, themeId, true),
            categoryId));
    }

    /**
     * Datasets have no category, so null is passed as the requested category and the response's
     * selected category is always null.
     */
    @GetMapping("/datasets")
    public ApiResponse<MgmtCatalogDtos.CatalogPageResponse<MgmtCatalogDtos.CatalogItemResponse>> listDatasets(@RequestParam(required = false) String keyword,
                                                                                                               @RequestParam(defaultValue = "1") int pageNumber,
                                                                                                               @RequestParam(defaultValue = "50") int pageSize,
                                                                                                               @RequestParam(required = false) Long themeId,
                                                                                                               HttpServletRequest req) {
        return ApiResponse.ok("ok", toCatalogPageResponse(
            catalog.listDatasets(support.targetTenantId(req), keyword, pageNumber, pageSize, themeId, true),
            null));
    }

    /**
     * Missing count keys in the service result become 0.
     */
    @GetMapping("/counts")
    public ApiResponse<MgmtCatalogDtos.CatalogCountsResponse> counts(@RequestParam(required = false) Long themeId,
                                                                    HttpServletRequest req) {
        return ApiResponse.ok("ok", toCountsResponse(catalog.counts(support.targetTenantId(req), themeId, true)));
    }

    /**
     * A null or non-array node yields an empty list; each array element maps its id, name and
     * parentId, with a JSON-null parentId becoming Java null, and the filled list is returned as
     * an unmodifiable copy.
     */
    private List<MgmtCatalogDtos.CatalogCategoryResponse> toCategoryResponses(com.fasterxml.jackson.databind.JsonNode node) {
        List<MgmtCatalogDtos.CatalogCategoryResponse> out = new ArrayList<>();
        if (node == null || !node.isArray()) {
            return out;
        }
        for (com.fasterxml.jackson.databind.JsonNode item : node) {
            out.add(new MgmtCatalogDtos.CatalogCategoryResponse(
                item.path("id").asText(null),
                item.path("name").asText(null),
                item.path("parentId").isNull() ? null : item.path("parentId").asText(null)));
        }
        return List.copyOf(out);
    }

    private MgmtCatalogDtos.CatalogPageResponse<MgmtCatalogDtos.CatalogItemResponse> toCatalogPageResponse(
        Map<String, Object> page,
        String requestedCategoryId) {
        // A page without a "data" key gives no items; the cast takes each entry to be a
        // string-keyed map.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rawItems = (List<Map<String, Object>>) page.getOrDefault("data", List.of());
        List<MgmtCatalogDtos.CatalogItemResponse> items = rawItems.stream().map(this::toCatalogItemResponse).toList();
        // The flag counts only when it is Boolean.TRUE, and a selected category is built only when
        // it is set and a categoryId was requested; e.g. categoryId c1 with
        // {categorySelectedInTheme: true, selectedCategoryName: "Sales"} gives (c1, Sales), while
        // the same page without a categoryId gives null.
        boolean categorySelectedInTheme = Boolean.TRUE.equals(page.get("categorySelectedInTheme"));
        String selectedCategoryName = (String) page.get("selectedCategoryName");
        MgmtCatalogDtos.CatalogSelectionCategoryResponse selectedCategory = categorySelectedInTheme && requestedCategoryId != null
            ? new MgmtCatalogDtos.CatalogSelectionCategoryResponse(requestedCategoryId, selectedCategoryName)
            : null;
        // total, pageNumber and pageSize go through number(), so missing or non-numeric values
        // become 0, and hasNext is true only for Boolean.TRUE.
        return new MgmtCatalogDtos.CatalogPageResponse<>(
            number(page.get("total")),
            number(page.get("pageNumber")),
            number(page.get("pageSize")),
            Boolean.TRUE.equals(page.get("hasNext")),
            selectedCategory,
            items);
    }

    /**
     * One mapper serves metrics, dimensions and datasets, taking the name from the first non-blank
     * of metricName, dimName and datasetName.
     */
    private MgmtCatalogDtos.CatalogItemResponse toCatalogItemResponse(Map<String, Object> row) {
        String name = firstString(row, "metricName", "dimName", "datasetName");
        String displayName = (String) row.get("displayName");
        MgmtCatalogDtos.CatalogSelectionCategoryResponse category = null;
        String state;
        // An explicit selectionState key wins and is used as given (null if the key maps to null),
        // with a covering category attached only for COVERED_BY_CATEGORY; otherwise alreadyInTheme
        // TRUE gives DIRECT_SELECTED and anything else, including an absent flag, gives AVAILABLE.
        if (row.containsKey("selectionState")) {
            state = (String) row.get("selectionState");
            if ("COVERED_BY_CATEGORY".equals(state)) {
                category = new MgmtCatalogDtos.CatalogSelectionCategoryResponse(
                    (String) row.get("coveringCategoryId"),
                    (String) row.get("coveringCategoryName"));
            }
        } else {
            state = Boolean.TRUE.equals(row.get("alreadyInTheme")) ? "DIRECT_SELECTED" : "AVAILABLE";
        }
        return new MgmtCatalogDtos.CatalogItemResponse(
            name,
            displayName,
            new MgmtCatalogDtos.CatalogSelectionResponse(state, category));
    }

    /**
     * Non-string and blank values are skipped in key order; e.g. {metricName: "", dimName:
     * "region"} gives "region", and no match gives null.
     */
    private String firstString(Map<String, Object> row, String... keys) {
        for (String key : keys) {
            Object value = row.get(key);
            if (value instanceof String text && !text.isBlank()) {
                return text;
            }
        }
        return null;
    }

    /**
     * Any Number is narrowed with intValue, so a long beyond int range wraps; null and other types
     * give 0.
     */
    private int number(Object value) {
        return value instanceof Number number ? number.intValue() : 0;
    }

    /**
     * Each missing key counts as 0, so an empty map gives (0, 0, 0).
     */
    private MgmtCatalogDtos.CatalogCountsResponse toCountsResponse(Map<String, Integer> counts) {
        return new MgmtCatalogDtos.CatalogCountsResponse(
            counts.getOrDefault("metrics", 0),
            counts.getOrDefault("dimensions", 0),
            counts.getOrDefault("datasets", 0));
    }
}
