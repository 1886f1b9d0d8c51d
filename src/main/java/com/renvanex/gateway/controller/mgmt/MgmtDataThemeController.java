/*
 * Serves the tenant-scoped management API for data themes: creating, reading, updating and
 * deleting themes, paging through them, and adding or removing their metric, dimension, dataset
 * and category members. Each handler takes the tenant from support.targetTenantId(req) and passes
 * it as the first argument to DataThemeService, so a path id is always looked up within that
 * tenant. Handlers that take a body first reject a missing body, then require the body's tenantId
 * to match the request tenant, then validate the required fields, and only then call the service.
 * Service records are mapped into the DTOs of MgmtDataThemeDtos and wrapped in ApiResponse.ok with
 * a short status message.
 */
package com.renvanex.gateway.controller.mgmt;

import com.renvanex.gateway.controller.mgmt.dto.MgmtDataThemeDtos;
import com.renvanex.gateway.controller.mgmt.dto.PagedResponse;
import com.renvanex.gateway.shared.ApiResponse;
import com.renvanex.gateway.theme.dto.ThemeSelectionTree;
import com.renvanex.gateway.theme.service.DataThemeService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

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
@RequestMapping("/api/mgmt/themes")
public class MgmtDataThemeController {
    /**
     * Every read and write goes through this service, and the resolved tenant id is always its
     * first argument.
     */
    private final DataThemeService service;
    /**
     * Resolves the tenant that a request targets and checks that a tenant id in the body agrees
     * with it.
     */
    private final MgmtApiSupport support;

    public MgmtDataThemeController(DataThemeService service, MgmtApiSupport support) {
        this.service = service;
        this.support = support;
    }

    /**
     * Returns every theme of the tenant in one unpaged list, with each entry mapped through
     * toSummaryResponse.
     */
    @GetMapping
    public ApiResponse<List<MgmtDataThemeDtos.DataThemeSummaryResponse>> list(HttpServletRequest req) {
        String tenantId = support.targetTenantId(req);
        return ApiResponse.ok("ok", service.listByTenant(tenantId).stream().map(this::toSummaryResponse).toList());
    }

    /**
     * keyword may be null and is passed on as is; pageNumber defaults to 1 and pageSize to 50, and
     * neither is clamped or checked here, so range handling is left to the service.
     */
    @GetMapping("/page")
    public ApiResponse<PagedResponse<MgmtDataThemeDtos.DataThemeSummaryResponse>> listPage(
            @RequestParam(required = false) String keyword,
            @RequestParam(defaultValue = "1") int pageNumber,
            @RequestParam(defaultValue = "50") int pageSize,
            HttpServletRequest req
    ) {
        var page = service.listByTenant(support.targetTenantId(req), keyword, pageNumber, pageSize);
        return ApiResponse.ok("ok", toThemePageResponse(page));
    }

    /**
     * The detail adds three selection trees (metrics, dimensions, datasets) to the same summary
     * fields that list returns.
     */
    @GetMapping("/{id}")
    public ApiResponse<MgmtDataThemeDtos.DataThemeDetailResponse> detail(@PathVariable("id") long id, HttpServletRequest req) {
        return ApiResponse.ok("ok", toDetailResponse(service.detail(support.targetTenantId(req), id)));
    }

    /**
     * The body is declared optional so that a missing body reaches requireBody and produces the
     * gateway's own "request body required" error rather than a framework error.
     */
    @PostMapping
    public ApiResponse<MgmtDataThemeDtos.DataThemeSummaryResponse> create(
            @RequestBody(required = false) MgmtDataThemeDtos.DataThemeCreateRequest body,
            HttpServletRequest req
    ) {
        body = requireBody(body);
        String tenantId = support.targetTenantId(req);
        // The tenant check runs before the name check, so a body with a mismatched tenantId is
        // rejected even when its name is blank; description is not validated and may be null.
        support.requireSameTenant(body.tenantId(), tenantId);
        // A null or whitespace-only name fails with "name required", and the name is otherwise
        // passed on untrimmed.
        String name = requiredText(body.name(), "name");
        return ApiResponse.ok("created", toSummaryResponse(service.create(tenantId, name, body.description())));
    }

    /**
     * The theme id comes only from the path; the body supplies the new name and description and
     * goes through the same three checks as create.
     */
    @PutMapping("/{id}")
    public ApiResponse<MgmtDataThemeDtos.DataThemeSummaryResponse> update(
            @PathVariable("id") long id,
            @RequestBody(required = false) MgmtDataThemeDtos.DataThemeUpdateRequest body,
            HttpServletRequest req
    ) {
        body = requireBody(body);
        String tenantId = support.targetTenantId(req);
        support.requireSameTenant(body.tenantId(), tenantId);
        String name = requiredText(body.name(), "name");
        return ApiResponse.ok("updated", toSummaryResponse(service.update(tenantId, id, name, body.description())));
    }

    /**
     * No body is read, so the tenant comes only from the request and no same-tenant check applies.
     */
    @DeleteMapping("/{id}")
    public ApiResponse<Void> delete(@PathVariable("id") long id, HttpServletRequest req) {
        service.delete(support.targetTenantId(req), id);
        return ApiResponse.ok("deleted");
    }

    /**
     * The three member listings share one shape: tenant, theme id, optional keyword and paging go
     * to the service, and the PagedMembers result is mapped by toPageResponse.
     */
    @GetMapping("/{id}/members/metrics")
    public ApiResponse<PagedResponse<MgmtDataThemeDtos.ThemeResourceResponse>> listMetricMembers(
            @PathVariable("id") long id,
            @RequestParam(required = false) String keyword,
            @RequestParam(defaultValue = "1") int pageNumber,
            @RequestParam(defaultValue = "50") int pageSize,
            HttpServletRequest req
    ) {
        return ApiResponse.ok("ok", toPageResponse(service.listMetricMembers(
                support.targetTenantId(req), id, keyword, pageNumber, pageSize
        )));
    }

    @GetMapping("/{id}/members/dimensions")
    public ApiResponse<PagedResponse<MgmtDataThemeDtos.ThemeResourceResponse>> listDimensionMembers(
            @PathVariable("id") long id,
            @RequestParam(required = false) String keyword,
            @RequestParam(defaultValue = "1") int pageNumber,
            @RequestParam(defaultValue = "50") int pageSize,
            HttpServletRequest req
    ) {
        return ApiResponse.ok("ok", toPageResponse(service.listDimensionMembers(
                support.targetTenantId(req), id, keyword, pageNumber, pageSize
        )));
    }

    @GetMapping("/{id}/members/datasets")
    public ApiResponse<PagedResponse<MgmtDataThemeDtos.ThemeResourceResponse>> listDatasetMembers(
            @PathVariable("id") long id,
            @RequestParam(required = false) String keyword,
            @RequestParam(defaultValue = "1") int pageNumber,
            @RequestParam(defaultValue = "50") int pageSize,
            HttpServletRequest req
    ) {
        return ApiResponse.ok("ok", toPageResponse(service.listDatasetMembers(
                support.targetTenantId(req), id, keyword, pageNumber, pageSize
        )));
    }

    /**
     * metricNames must be a non-null list with no null or blank entries; an empty list passes
     * validation and reaches the service unchanged.
     */
    @PostMapping("/{id}/metrics")
    public ApiResponse<DataThemeService.AddMembersResult> addMetrics(
            @PathVariable("id") long id,
            @RequestBody(required = false) MgmtDataThemeDtos.ThemeMetricMembersRequest body,
            HttpServletRequest req
    ) {
        body = requireBody(body);
        String tenantId = support.targetTenantId(req);
        support.requireSameTenant(body.tenantId(), tenantId);
        return ApiResponse.ok("ok", service.addMetrics(tenantId, id, requiredTextList(body.metricNames(), "metricNames")));
    }

    /**
     * This DELETE carries a JSON body; a client that sends DELETE without a body is rejected by
     * requireBody before anything is removed.
     */
    @DeleteMapping("/{id}/metrics")
    public ApiResponse<DataThemeService.RemoveMembersResult> removeMetrics(
            @PathVariable("id") long id,
            @RequestBody(required = false) MgmtDataThemeDtos.ThemeMetricMembersRequest body,
            HttpServletRequest req
    ) {
        body = requireBody(body);
        String tenantId = support.targetTenantId(req);
        support.requireSameTenant(body.tenantId(), tenantId);
        return ApiResponse.ok("ok", service.removeMetrics(tenantId, id, requiredTextList(body.metricNames(), "metricNames")));
    }

    /**
     * Same flow as addMetrics, with the names read from dimNames and errors such as "dimNames[0]
     * required" naming that field.
     */
    @PostMapping("/{id}/dimensions")
    public ApiResponse<DataThemeService.AddMembersResult> addDimensions(
            @PathVariable("id") long id,
            @RequestBody(required = false) MgmtDataThemeDtos.ThemeDimensionMembersRequest body,
            HttpServletRequest req
    ) {
        body = requireBody(body);
        String tenantId = support.targetTenantId(req);
        support.requireSameTenant(body.tenantId(), tenantId);
        return ApiResponse.ok("ok", service.addDimensions(tenantId, id, requiredTextList(body.dimNames(), "dimNames")));
    }

    /**
     * Removes dimension members by name; the validation matches addDimensions, so both directions
     * accept the same payload.
     */
    @DeleteMapping("/{id}/dimensions")
    public ApiResponse<DataThemeService.RemoveMembersResult> removeDimensions(
            @PathVariable("id") long id,
            @RequestBody(required = false) MgmtDataThemeDtos.ThemeDimensionMembersRequest body,
            HttpServletRequest req
    ) {
        body = requireBody(body);
        String tenantId = support.targetTenantId(req);
        support.requireSameTenant(body.tenantId(), tenantId);
        return ApiResponse.ok("ok", service.removeDimensions(tenantId, id, requiredTextList(body.dimNames(), "dimNames")));
    }

    /**
     * Categories are validated and converted by requiredCategories into the service's CategoryItem
     * list before the call.
     */
    @PostMapping("/{id}/metric-categories")
    public ApiResponse<DataThemeService.AddCategoriesResult> addMetricCategories(
            @PathVariable("id") long id,
            @RequestBody(required = false) MgmtDataThemeDtos.DataThemeCategoriesRequest body,
            HttpServletRequest req
    ) {
        body = requireBody(body);
        String tenantId = support.targetTenantId(req);
        support.requireSameTenant(body.tenantId(), tenantId);
        return ApiResponse.ok("ok", service.addMetricCategories(tenantId, id, requiredCategories(body)));
    }

    /**
     * Uses the same DataThemeCategoriesRequest payload as the add call, so a client can send one
     * body to add and later remove the same categories.
     */
    @DeleteMapping("/{id}/metric-categories")
    public ApiResponse<DataThemeService.RemoveCategoriesResult> removeMetricCategories(
            @PathVariable("id") long id,
            @RequestBody(required = false) MgmtDataThemeDtos.DataThemeCategoriesRequest body,
            HttpServletRequest req
    ) {
        body = requireBody(body);
        String tenantId = support.targetTenantId(req);
        support.requireSameTenant(body.tenantId(), tenantId);
        return ApiResponse.ok("ok", service.removeMetricCategories(tenantId, id, requiredCategories(body)));
    }

    /**
     * Dimension categories follow the metric-category flow exactly, differing only in the service
     * method called.
     */
    @PostMapping("/{id}/dimension-categories")
    public ApiResponse<DataThemeService.AddCategoriesResult> addDimensionCategories(
            @PathVariable("id") long id,
            @RequestBody(required = false) MgmtDataThemeDtos.DataThemeCategoriesRequest body,
            HttpServletRequest req
    ) {
        body = requireBody(body);
        String tenantId = support.targetTenantId(req);
        support.requireSameTenant(body.tenantId(), tenantId);
        return ApiResponse.ok("ok", service.addDimensionCategories(tenantId, id, requiredCategories(body)));
    }

    @DeleteMapping("/{id}/dimension-categories")
    public ApiResponse<DataThemeService.RemoveCategoriesResult> removeDimensionCategories(
            @PathVariable("id") long id,
            @RequestBody(required = false) MgmtDataThemeDtos.DataThemeCategoriesRequest body,
            HttpServletRequest req
    ) {
        body = requireBody(body);
        String tenantId = support.targetTenantId(req);
        support.requireSameTenant(body.tenantId(), tenantId);
        return ApiResponse.ok("ok", service.removeDimensionCategories(tenantId, id, requiredCategories(body)));
    }

    /**
     * Dataset members are named through datasetNames, and errors are reported under that field.
     */
    @PostMapping("/{id}/datasets")
    public ApiResponse<DataThemeService.AddMembersResult> addDatasets(
            @PathVariable("id") long id,
            @RequestBody(required = false) MgmtDataThemeDtos.ThemeDatasetMembersRequest body,
            HttpServletRequest req
    ) {
        body = requireBody(body);
        String tenantId = support.targetTenantId(req);
        support.requireSameTenant(body.tenantId(), tenantId);
        return ApiResponse.ok("ok", service.addDatasets(tenantId, id, requiredTextList(body.datasetNames(), "datasetNames")));
    }

    /**
     * Mirrors addDatasets with the same validation, returning the service's RemoveMembersResult.
     */
    @DeleteMapping("/{id}/datasets")
    public ApiResponse<DataThemeService.RemoveMembersResult> removeDatasets(
            @PathVariable("id") long id,
            @RequestBody(required = false) MgmtDataThemeDtos.ThemeDatasetMembersRequest body,
            HttpServletRequest req
    ) {
        body = requireBody(body);
        String tenantId = support.targetTenantId(req);
        support.requireSameTenant(body.tenantId(), tenantId);
        return ApiResponse.ok("ok", service.removeDatasets(tenantId, id, requiredTextList(body.datasetNames(), "datasetNames")));
    }

    /**
     * The numeric id is turned into a string with String.valueOf, so theme 42 is sent as "42";
     * name, description, the three counts and updatedAt are copied unchanged.
     */
    private MgmtDataThemeDtos.DataThemeSummaryResponse toSummaryResponse(DataThemeService.ThemeSummary summary) {
        return new MgmtDataThemeDtos.DataThemeSummaryResponse(
                String.valueOf(summary.id()),
                summary.name(),
                summary.description(),
                summary.metricCount(),
                summary.dimensionCount(),
                summary.datasetCount(),
                summary.updatedAt()
        );
    }

    /**
     * Builds the detail from toSummaryResponse so that its id and count fields are formatted
     * exactly as in the list and page responses.
     */
    private MgmtDataThemeDtos.DataThemeDetailResponse toDetailResponse(DataThemeService.ThemeDetail detail) {
        MgmtDataThemeDtos.DataThemeSummaryResponse summary = toSummaryResponse(detail.summary());
        return new MgmtDataThemeDtos.DataThemeDetailResponse(
                summary.id(),
                summary.name(),
                summary.description(),
                summary.metricCount(),
                summary.dimensionCount(),
                summary.datasetCount(),
                summary.updatedAt(),
                new MgmtDataThemeDtos.ThemeSelectionsResponse(
                        toSelectionBucketResponse(detail.metricSelectionTree()),
                        toSelectionBucketResponse(detail.dimensionSelectionTree()),
                        toSelectionBucketResponse(detail.datasetSelectionTree())
                )
        );
    }

    /**
     * Each bucket holds category groups, each with its own member list, plus directMembers kept
     * apart from any category; memberCount is copied from the group and not recounted from its
     * members.
     */
    private MgmtDataThemeDtos.ThemeSelectionBucketResponse toSelectionBucketResponse(ThemeSelectionTree tree) {
        return new MgmtDataThemeDtos.ThemeSelectionBucketResponse(
                tree.categoryGroups().stream().map(group -> new MgmtDataThemeDtos.ThemeSelectionCategoryGroupResponse(
                        group.categoryId(),
                        group.categoryName(),
                        group.memberCount(),
                        group.members().stream().map(member -> new MgmtDataThemeDtos.ThemeResourceResponse(
                                member.resourceKey(),
                                member.displayName(),
                                member.isMissing()
                        )).toList()
                )).toList(),
                tree.directMembers().stream().map(member -> new MgmtDataThemeDtos.ThemeResourceResponse(
                        member.resourceKey(),
                        member.displayName(),
                        member.isMissing()
                )).toList()
        );
    }

    /**
     * Paging fields (total, pageNumber, pageSize, hasNext) are copied as the service reported
     * them; each item's key becomes the resource key of the response, alongside its display name
     * and missing flag.
     */
    private PagedResponse<MgmtDataThemeDtos.ThemeResourceResponse> toPageResponse(DataThemeService.PagedMembers page) {
        return new PagedResponse<>(
                page.total(),
                page.pageNumber(),
                page.pageSize(),
                page.hasNext(),
                page.items().stream().map(member -> new MgmtDataThemeDtos.ThemeResourceResponse(member.key(), member.displayName(), member.isMissing())).toList()
        );
    }

    /**
     * Theme pages reuse toSummaryResponse for their items, so paged and unpaged theme lists share
     * one entry format.
     */
    private PagedResponse<MgmtDataThemeDtos.DataThemeSummaryResponse> toThemePageResponse(DataThemeService.PagedThemes page) {
        return new PagedResponse<>(
                page.total(),
                page.pageNumber(),
                page.pageSize(),
                page.hasNext(),
                page.items().stream().map(this::toSummaryResponse).toList()
        );
    }

    /**
     * Generic so that each handler keeps its own body type after reassigning body.
     */
    private <T> T requireBody(T body) {
        if (body == null) {
            throw new com.renvanex.gateway.shared.exception.GatewayValidationException("request body required");
        }
        return body;
    }

    /**
     * Whitespace-only text counts as missing, but accepted text is returned untrimmed, so " Sales
     * " is kept with its spaces.
     */
    private String requiredText(String text, String fieldName) {
        if (text == null || text.isBlank()) {
            throw new com.renvanex.gateway.shared.exception.GatewayValidationException(fieldName + " required");
        }
        return text;
    }

    /**
     * A null list fails with "<field> array required"; a null or blank entry fails with its index,
     * so ["a", " "] for metricNames gives "metricNames[1] required". Entries are copied in order
     * into a new list, duplicates are kept and an empty list comes back empty.
     */
    private List<String> requiredTextList(List<String> values, String fieldName) {
        if (values == null) {
            throw new com.renvanex.gateway.shared.exception.GatewayValidationException(fieldName + " array required");
        }
        List<String> out = new ArrayList<>(values.size());
        for (int i = 0; i < values.size(); i++) {
            String item = values.get(i);
            if (item == null || item.isBlank()) {
                throw new com.renvanex.gateway.shared.exception.GatewayValidationException(fieldName + "[" + i + "] required");
            }
            out.add(item);
        }
        return out;
    }

    /**
     * Every category must be a non-null object with a non-blank categoryId; categoryName is not
     * checked and may be null.
     */
    private List<com.renvanex.gateway.theme.dto.ThemeCategoryMembersRequest.CategoryItem> requiredCategories(
            MgmtDataThemeDtos.DataThemeCategoriesRequest body
    ) {
        if (body == null) {
            throw new com.renvanex.gateway.shared.exception.GatewayValidationException("request body required");
        }
        List<MgmtDataThemeDtos.DataThemeCategoryRequest> categories = body.categories();
        if (categories == null) {
            throw new com.renvanex.gateway.shared.exception.GatewayValidationException("categories array required");
        }
        List<com.renvanex.gateway.theme.dto.ThemeCategoryMembersRequest.CategoryItem> out = new ArrayList<>(categories.size());
        for (int i = 0; i < categories.size(); i++) {
            MgmtDataThemeDtos.DataThemeCategoryRequest item = categories.get(i);
            if (item == null) {
                throw new com.renvanex.gateway.shared.exception.GatewayValidationException("categories[" + i + "] object required");
            }
            if (item.categoryId() == null || item.categoryId().isBlank()) {
                // The index in the message points at the failing element, so a blank id in the
                // third entry gives "categories[2].categoryId required".
                throw new com.renvanex.gateway.shared.exception.GatewayValidationException("categories[" + i + "].categoryId required");
            }
            // Items keep their request order, and only categoryId and categoryName are carried
            // into the service's CategoryItem.
            out.add(new com.renvanex.gateway.theme.dto.ThemeCategoryMembersRequest.CategoryItem(item.categoryId(), item.categoryName()));
        }
        return out;
    }

}
