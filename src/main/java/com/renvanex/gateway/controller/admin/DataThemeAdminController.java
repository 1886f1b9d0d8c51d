/*
 * Exposes HTTP endpoints for managing data themes: listing a tenant's themes, reading one theme
 * with its members and selection trees, creating, renaming and deleting themes, and adding or
 * removing metric, dimension and dataset members and metric or dimension categories. Each handler
 * guards against a null request body, delegates to DataThemeService and wraps the result in
 * ApiResponse. The private mappers turn service records into LinkedHashMaps, so JSON keys keep
 * insertion order. The three member kinds share one ThemeMember shape, and its key is given a
 * different JSON name for each kind. The paged listings all reuse pageToMap and pass in the
 * matching mapper.
 */
package com.renvanex.gateway.controller.admin;

import com.renvanex.gateway.shared.ApiResponse;
import com.renvanex.gateway.shared.exception.GatewayValidationException;
import com.renvanex.gateway.theme.dto.DatasetMembersRequest;
import com.renvanex.gateway.theme.dto.DimensionMembersRequest;
import com.renvanex.gateway.theme.dto.MetricMembersRequest;
import com.renvanex.gateway.theme.dto.ThemeCategoryMembersRequest;
import com.renvanex.gateway.theme.dto.ThemeCreateRequest;
import com.renvanex.gateway.theme.dto.ThemeUpdateRequest;
import com.renvanex.gateway.theme.service.DataThemeService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/mgmt-676f8cbb0cfc/themes")
public class DataThemeAdminController {

    /**
     * The controller's only dependency; every endpoint forwards to it, and the controller keeps no
     * state of its own.
     */
    private final DataThemeService service;

    public DataThemeAdminController(DataThemeService service) {
        this.service = service;
    }

    // ----- Theme CRUD -----

    @GetMapping
    public ApiResponse<List<Map<String, Object>>> list(@RequestParam String tenantId) {
        // Builds a new list in the order the service returns, converting each summary through
        // summaryToMap, so list and detail responses share the same summary keys.
        List<Map<String, Object>> out = new ArrayList<>();
        for (DataThemeService.ThemeSummary s : service.listByTenant(tenantId)) {
            out.add(summaryToMap(s));
        }
        return ApiResponse.ok("ok", out);
    }

    @GetMapping("/{id}")
    public ApiResponse<Map<String, Object>> detail(@PathVariable long id) {
        // Copies the summary map into a new LinkedHashMap and then appends tenantId, which list
        // entries do not carry. It then appends the three member lists and the two selection
        // trees, which are passed through exactly as the service returns them.
        DataThemeService.ThemeDetail d = service.detail(id);
        Map<String, Object> m = new LinkedHashMap<>(summaryToMap(d.summary()));
        m.put("tenantId", d.summary().tenantId());
        m.put("metrics", d.metrics().stream().map(this::metricMemberToMap).toList());
        m.put("dimensions", d.dimensions().stream().map(this::dimensionMemberToMap).toList());
        m.put("datasets", d.datasets().stream().map(this::datasetMemberToMap).toList());
        m.put("metricSelectionTree", d.metricSelectionTree());
        m.put("dimensionSelectionTree", d.dimensionSelectionTree());
        return ApiResponse.ok("ok", m);
    }

    @PostMapping
    public ApiResponse<Map<String, Object>> create(@RequestBody ThemeCreateRequest req) {
        // A null body is rejected before the service is called, as is a tenantId or name that is
        // null, empty or whitespace only. A null description is allowed.
        if (req == null || req.tenantId() == null || req.tenantId().isBlank()
                || req.name() == null || req.name().isBlank()) {
            throw new GatewayValidationException("tenantId and name required");
        }
        return ApiResponse.ok("created",
                summaryToMap(service.create(req.tenantId(), req.name(), req.description())));
    }

    @PutMapping("/{id}")
    public ApiResponse<Map<String, Object>> update(@PathVariable long id,
                                                    @RequestBody ThemeUpdateRequest req) {
        // A missing body is not an error here: it passes null for both name and description, and
        // the service decides what those nulls mean.
        return ApiResponse.ok("updated", summaryToMap(service.update(
                id,
                req == null ? null : req.name(),
                req == null ? null : req.description())));
    }

    @DeleteMapping("/{id}")
    public ApiResponse<Void> delete(@PathVariable long id) {
        // Answers with a message and no data once service.delete returns; a failure reaches the
        // caller only as an exception thrown by the service.
        service.delete(id);
        return ApiResponse.ok("deleted");
    }

    // ----- Paged members listing -----

    @GetMapping("/{id}/members/metrics")
    public ApiResponse<Map<String, Object>> listMetricMembers(
            @PathVariable long id,
            @RequestParam(defaultValue = "1") int pageNumber,
            @RequestParam(defaultValue = "50") int pageSize) {
        // pageNumber defaults to 1 and pageSize to 50. Neither is range-checked here, so values
        // such as 0 or negative numbers reach the service unchanged.
        return ApiResponse.ok("ok", pageToMap(
                service.listMetricMembers(id, pageNumber, pageSize),
                this::metricMemberToMap));
    }

    @GetMapping("/{id}/members/dimensions")
    public ApiResponse<Map<String, Object>> listDimensionMembers(
            @PathVariable long id,
            @RequestParam(defaultValue = "1") int pageNumber,
            @RequestParam(defaultValue = "50") int pageSize) {
        return ApiResponse.ok("ok", pageToMap(
                service.listDimensionMembers(id, pageNumber, pageSize),
                this::dimensionMemberToMap));
    }

    @GetMapping("/{id}/members/datasets")
    public ApiResponse<Map<String, Object>> listDatasetMembers(
            @PathVariable long id,
            @RequestParam(defaultValue = "1") int pageNumber,
            @RequestParam(defaultValue = "50") int pageSize) {
        return ApiResponse.ok("ok", pageToMap(
                service.listDatasetMembers(id, pageNumber, pageSize),
                this::datasetMemberToMap));
    }

    /**
     * Copies the service's paging fields as they are and maps each item with the supplied
     * function, so one envelope shape carries metrics, dimensions or datasets. For example, total
     * 120, pageNumber 2 and pageSize 50 appear exactly as given, with hasNext as the service
     * computed it.
     */
    private Map<String, Object> pageToMap(DataThemeService.PagedMembers p,
                                           Function<DataThemeService.ThemeMember, Map<String, Object>> map) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("total", p.total());
        m.put("pageNumber", p.pageNumber());
        m.put("pageSize", p.pageSize());
        m.put("hasNext", p.hasNext());
        m.put("data", p.items().stream().map(map).toList());
        return m;
    }

    // ----- Metrics -----

    @PostMapping("/{id}/metrics")
    public ApiResponse<DataThemeService.AddMembersResult> addMetrics(
            @PathVariable long id, @RequestBody MetricMembersRequest req) {
        // A null body or a null metricNames list becomes an empty list, so the service receives a
        // non-null list. What an empty list does is decided by the service.
        return ApiResponse.ok("ok", service.addMetrics(id, safe(req == null ? null : req.metricNames())));
    }

    @DeleteMapping("/{id}/metrics")
    public ApiResponse<DataThemeService.RemoveMembersResult> removeMetrics(
            @PathVariable long id, @RequestBody MetricMembersRequest req) {
        return ApiResponse.ok("ok", service.removeMetrics(id, safe(req == null ? null : req.metricNames())));
    }

    // ----- Dimensions -----

    @PostMapping("/{id}/dimensions")
    public ApiResponse<DataThemeService.AddMembersResult> addDimensions(
            @PathVariable long id, @RequestBody DimensionMembersRequest req) {
        return ApiResponse.ok("ok", service.addDimensions(id, safe(req == null ? null : req.dimNames())));
    }

    @DeleteMapping("/{id}/dimensions")
    public ApiResponse<DataThemeService.RemoveMembersResult> removeDimensions(
            @PathVariable long id, @RequestBody DimensionMembersRequest req) {
        return ApiResponse.ok("ok", service.removeDimensions(id, safe(req == null ? null : req.dimNames())));
    }

    // ----- Metric categories -----

    @PostMapping("/{id}/metric-categories")
    public ApiResponse<DataThemeService.AddCategoriesResult> addMetricCategories(
            @PathVariable long id, @RequestBody ThemeCategoryMembersRequest req) {
        // Category requests go through safeCategories instead, which guards against both a null
        // body and a null categories list.
        return ApiResponse.ok("ok", service.addMetricCategories(id, safeCategories(req)));
    }

    @DeleteMapping("/{id}/metric-categories")
    public ApiResponse<DataThemeService.RemoveCategoriesResult> removeMetricCategories(
            @PathVariable long id, @RequestBody ThemeCategoryMembersRequest req) {
        return ApiResponse.ok("ok", service.removeMetricCategories(id, safeCategories(req)));
    }

    // ----- Dimension categories -----

    @PostMapping("/{id}/dimension-categories")
    public ApiResponse<DataThemeService.AddCategoriesResult> addDimensionCategories(
            @PathVariable long id, @RequestBody ThemeCategoryMembersRequest req) {
        return ApiResponse.ok("ok", service.addDimensionCategories(id, safeCategories(req)));
    }

    @DeleteMapping("/{id}/dimension-categories")
    public ApiResponse<DataThemeService.RemoveCategoriesResult> removeDimensionCategories(
            @PathVariable long id, @RequestBody ThemeCategoryMembersRequest req) {
        return ApiResponse.ok("ok", service.removeDimensionCategories(id, safeCategories(req)));
    }

    // ----- Datasets -----

    @PostMapping("/{id}/datasets")
    public ApiResponse<DataThemeService.AddMembersResult> addDatasets(
            @PathVariable long id, @RequestBody DatasetMembersRequest req) {
        return ApiResponse.ok("ok", service.addDatasets(id, safe(req == null ? null : req.datasetNames())));
    }

    @DeleteMapping("/{id}/datasets")
    public ApiResponse<DataThemeService.RemoveMembersResult> removeDatasets(
            @PathVariable long id, @RequestBody DatasetMembersRequest req) {
        return ApiResponse.ok("ok", service.removeDatasets(id, safe(req == null ? null : req.datasetNames())));
    }

    // ----- mappers -----

    private Map<String, Object> summaryToMap(DataThemeService.ThemeSummary s) {
        Map<String, Object> m = new LinkedHashMap<>();
        // The id is written as a string, so JSON clients that parse numbers as doubles keep every
        // digit of long ids above 2^53.
        m.put("id", String.valueOf(s.id()));
        m.put("name", s.name());
        m.put("description", s.description());
        m.put("metricCount", s.metricCount());
        m.put("dimensionCount", s.dimensionCount());
        m.put("datasetCount", s.datasetCount());
        m.put("updatedAt", s.updatedAt());
        return m;
    }

    /**
     * The three member mappers differ only in the JSON name given to ThemeMember.key():
     * metricName, dimName or datasetName. displayName and isMissing are copied unchanged.
     */
    private Map<String, Object> metricMemberToMap(DataThemeService.ThemeMember mem) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("metricName", mem.key());
        m.put("displayName", mem.displayName());
        m.put("isMissing", mem.isMissing());
        return m;
    }

    private Map<String, Object> dimensionMemberToMap(DataThemeService.ThemeMember mem) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("dimName", mem.key());
        m.put("displayName", mem.displayName());
        m.put("isMissing", mem.isMissing());
        return m;
    }

    private Map<String, Object> datasetMemberToMap(DataThemeService.ThemeMember mem) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("datasetName", mem.key());
        m.put("displayName", mem.displayName());
        m.put("isMissing", mem.isMissing());
        return m;
    }

    /**
     * Replaces a null list with an immutable empty list; a non-null list is returned as the same
     * instance.
     */
    private List<String> safe(List<String> in) {
        return in == null ? List.of() : in;
    }

    /**
     * Returns an immutable empty list when either the body or its categories list is null;
     * otherwise it returns the request's own list.
     */
    private List<ThemeCategoryMembersRequest.CategoryItem> safeCategories(ThemeCategoryMembersRequest req) {
        return (req == null || req.categories() == null) ? List.of() : req.categories();
    }
}
