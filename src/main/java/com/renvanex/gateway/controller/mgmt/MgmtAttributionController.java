/*
 * Exposes the management console's per-metric attribution settings over HTTP under
 * /api/mgmt/attribution. It covers metric listing, a combined detail view, and create, read,
 * update, delete and validation of the factors, dimensions and correlations of one metric. Every
 * handler first resolves the target tenant from the request through MgmtApiSupport. Write handlers
 * then require a body and compare the body's tenantId and metricName with that tenant and the
 * path's metricName, and only then call AttributionService. Missing booleans get defaults, blank
 * factor and dimension names are rejected, and raw JSON trees and levels are converted with the
 * shared ObjectMapper, with conversion failures turned into GatewayValidationException; service
 * results are copied field by field into MgmtAttributionDtos records wrapped in ApiResponse.
 */
package com.renvanex.gateway.controller.mgmt;

import com.renvanex.gateway.attribution.model.AttributionCorrelation;
import com.renvanex.gateway.attribution.model.AttributionDimension;
import com.renvanex.gateway.attribution.model.AttributionFactor;
import com.renvanex.gateway.attribution.model.AttributionKnowledgeResponse;
import com.renvanex.gateway.attribution.model.AttributionLevel;
import com.renvanex.gateway.attribution.model.AttributionMetricSummary;
import com.renvanex.gateway.attribution.model.AttributionTree;
import com.renvanex.gateway.attribution.service.AttributionService;
import com.renvanex.gateway.controller.mgmt.dto.MgmtAttributionDtos;
import com.renvanex.gateway.controller.mgmt.dto.PagedResponse;
import com.renvanex.gateway.shared.ApiResponse;
import com.renvanex.gateway.shared.exception.GatewayValidationException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 管理控制台（/api/mgmt）— 归因配置
 *
 * mgmt 层以"单指标"为中心，端点路径中携带 {metricName}。
 */
@RestController
@RequestMapping("/api/mgmt/attribution")
public class MgmtAttributionController {

    /**
     * Source of every read and write in this controller; each call receives the tenant id resolved
     * by support rather than one taken from a request body.
     */
    private final AttributionService service;
    /**
     * Resolves the target tenant and the updatedBy value from each request, and provides
     * requireSameTenant and requireSameMetric, which every create, update and validate handler
     * calls before reaching the service.
     */
    private final MgmtApiSupport support;
    /**
     * Used only by the tree and levels converters, to turn raw JsonNode fields of request bodies
     * into AttributionTree and AttributionLevel values.
     */
    private final ObjectMapper objectMapper;

    public MgmtAttributionController(AttributionService service, MgmtApiSupport support, ObjectMapper objectMapper) {
        this.service = service;
        this.support = support;
        this.objectMapper = objectMapper;
    }

    // ---------- 广场 ----------

    @GetMapping("/metrics")
    public ApiResponse<List<MgmtAttributionDtos.AttributionMetricResponse>> listMetrics(HttpServletRequest req) {
        // Returns every configured metric summary in one unpaged list; the paged endpoint below
        // goes through a different service overload.
        String tenantId = support.targetTenantId(req);
        return ApiResponse.ok("ok", service.listConfiguredMetricSummaries(tenantId).stream()
            .map(this::toMetricResponse)
            .toList());
    }

    /**
     * keyword is optional, and pageNumber (default 1) and pageSize (default 50) are passed to the
     * service unchanged, so a value such as pageNumber=0 reaches the service as is; the service's
     * total and hasNext are copied into PagedResponse.
     */
    @GetMapping("/metrics-page")
    public ApiResponse<PagedResponse<MgmtAttributionDtos.AttributionMetricResponse>> listMetricsPage(
        @org.springframework.web.bind.annotation.RequestParam(required = false) String keyword,
        @org.springframework.web.bind.annotation.RequestParam(defaultValue = "1") int pageNumber,
        @org.springframework.web.bind.annotation.RequestParam(defaultValue = "50") int pageSize,
        HttpServletRequest req) {
        String tenantId = support.targetTenantId(req);
        return ApiResponse.ok(
            "ok",
            toMetricPageResponse(
                service.listConfiguredMetricSummaries(tenantId, keyword, pageNumber, pageSize)
            )
        );
    }

    @GetMapping("/metrics/{metricName}")
    public ApiResponse<MgmtAttributionDtos.AttributionDetailResponse> detail(@PathVariable String metricName,
                                                                            @RequestParam(defaultValue = "all") String knowledgeType,
                                                                            @RequestParam(defaultValue = "false") boolean onlyDefault,
                                                                            HttpServletRequest req) {
        // knowledgeType defaults to "all" and onlyDefault to false; the trailing true is fixed in
        // every readKnowledge call in this controller, including the one the list endpoints use.
        String tenantId = support.targetTenantId(req);
        return ApiResponse.ok("ok", toDetailResponse(service.readKnowledge(tenantId, metricName, knowledgeType, onlyDefault, true)));
    }

    // ---------- 因子 CRUD ----------

    @GetMapping("/metrics/{metricName}/factors")
    public ApiResponse<List<MgmtAttributionDtos.AttributionFactorResponse>> listFactors(@PathVariable String metricName,
                                                                                       HttpServletRequest req) {
        // Reads the metric's whole knowledge and keeps only the factor list; the dimensions and
        // correlations in the same response are dropped.
        AttributionKnowledgeResponse knowledge = knowledge(req, metricName);
        return ApiResponse.ok("ok", knowledge.factors().stream().map(this::toFactorResponse).toList());
    }

    @PostMapping("/metrics/{metricName}/factors")
    public ApiResponse<MgmtAttributionDtos.AttributionFactorResponse> createFactor(@PathVariable String metricName,
                                                                                   @org.springframework.web.bind.annotation.RequestBody(required = false) MgmtAttributionDtos.AttributionFactorCreateRequest body,
                                                                                   HttpServletRequest req) {
        // The null check comes first so later accessors never see a null body, and both tenant and
        // metric comparisons run before name and tree validation, so the service call is reached
        // only after they return.
        MgmtAttributionDtos.AttributionFactorCreateRequest safeBody = requireBody(body);
        String tenantId = support.targetTenantId(req);
        support.requireSameTenant(safeBody.tenantId(), tenantId);
        support.requireSameMetric(safeBody.metricName(), metricName);
        // Omitted flags default to isDefault false and enabled true; for example a body carrying
        // only a name creates an enabled, non-default factor, and an absent tree field is passed
        // to the service as null.
        AttributionFactor created = service.createFactorForMgmt(
            tenantId,
            metricName,
            requiredText(safeBody.name(), "name"),
            bool(safeBody.isDefault(), false),
            bool(safeBody.enabled(), true),
            tree(safeBody),
            safeBody.remark(),
            support.updatedBy(req));
        return ApiResponse.ok("created", toFactorResponse(created));
    }

    @PutMapping("/metrics/{metricName}/factors/{id}")
    public ApiResponse<MgmtAttributionDtos.AttributionFactorResponse> updateFactor(@PathVariable String metricName,
                                                                                   @PathVariable String id,
                                                                                   @org.springframework.web.bind.annotation.RequestBody(required = false) MgmtAttributionDtos.AttributionFactorUpdateRequest body,
                                                                                   HttpServletRequest req) {
        // Uses the same checks as create, with the path id selecting the factor; flags left out of
        // the body are sent to the service as false and true, not as null.
        MgmtAttributionDtos.AttributionFactorUpdateRequest safeBody = requireBody(body);
        String tenantId = support.targetTenantId(req);
        support.requireSameTenant(safeBody.tenantId(), tenantId);
        support.requireSameMetric(safeBody.metricName(), metricName);
        AttributionFactor updated = service.updateFactorForMgmt(
            tenantId,
            metricName,
            id,
            requiredText(safeBody.name(), "name"),
            bool(safeBody.isDefault(), false),
            bool(safeBody.enabled(), true),
            tree(safeBody),
            safeBody.remark(),
            support.updatedBy(req));
        return ApiResponse.ok("updated", toFactorResponse(updated));
    }

    @DeleteMapping("/metrics/{metricName}/factors/{id}")
    public ApiResponse<Void> deleteFactor(@PathVariable String metricName,
                                          @PathVariable String id,
                                          HttpServletRequest req) {
        // Delete takes no body, so there is no tenant or metric comparison; the resolved tenant
        // plus the path's metricName and id are all the service receives.
        String tenantId = support.targetTenantId(req);
        service.deleteFactor(tenantId, metricName, id);
        return ApiResponse.ok("deleted");
    }

    @PostMapping("/metrics/{metricName}/factors/validate")
    public ApiResponse<MgmtAttributionDtos.AttributionValidationResponse> validateFactor(@PathVariable String metricName,
                                                                                         @org.springframework.web.bind.annotation.RequestBody(required = false) MgmtAttributionDtos.AttributionFactorValidateRequest body,
                                                                                         HttpServletRequest req) {
        // The body check and both comparisons sit outside the try, so their failures propagate as
        // errors; inside it, a tree Jackson cannot map ("tree invalid") and a service validation
        // failure are both caught and reported as an ok response with valid false and the
        // exception message as the only error.
        MgmtAttributionDtos.AttributionFactorValidateRequest safeBody = requireBody(body);
        String tenantId = support.targetTenantId(req);
        support.requireSameTenant(safeBody.tenantId(), tenantId);
        support.requireSameMetric(safeBody.metricName(), metricName);
        try {
            service.validateFactor(tenantId, metricName, tree(safeBody));
            // A tree that converts and passes service validation yields valid true with an empty
            // error list.
            return ApiResponse.ok("ok", new MgmtAttributionDtos.AttributionValidationResponse(true, List.of()));
        } catch (GatewayValidationException ex) {
            return ApiResponse.ok("ok", new MgmtAttributionDtos.AttributionValidationResponse(false, List.of(ex.getMessage())));
        }
    }

    // ---------- 维度 CRUD ----------

    @GetMapping("/metrics/{metricName}/dimensions")
    public ApiResponse<List<MgmtAttributionDtos.AttributionDimensionResponse>> listDimensions(@PathVariable String metricName,
                                                                                              HttpServletRequest req) {
        // Same read as the factor list, keeping only the dimensions.
        AttributionKnowledgeResponse knowledge = knowledge(req, metricName);
        return ApiResponse.ok("ok", knowledge.dimensions().stream().map(this::toDimensionResponse).toList());
    }

    @PostMapping("/metrics/{metricName}/dimensions")
    public ApiResponse<MgmtAttributionDtos.AttributionDimensionResponse> createDimension(@PathVariable String metricName,
                                                                                          @org.springframework.web.bind.annotation.RequestBody(required = false) MgmtAttributionDtos.AttributionDimensionCreateRequest body,
                                                                                          HttpServletRequest req) {
        // Dimensions follow the factor create flow, with levels(safeBody) converting the JSON
        // levels array instead of a tree; an absent levels field is passed as null.
        MgmtAttributionDtos.AttributionDimensionCreateRequest safeBody = requireBody(body);
        String tenantId = support.targetTenantId(req);
        support.requireSameTenant(safeBody.tenantId(), tenantId);
        support.requireSameMetric(safeBody.metricName(), metricName);
        AttributionDimension created = service.createDimensionForMgmt(
            tenantId,
            metricName,
            requiredText(safeBody.name(), "name"),
            bool(safeBody.isDefault(), false),
            bool(safeBody.enabled(), true),
            levels(safeBody),
            safeBody.remark(),
            support.updatedBy(req));
        return ApiResponse.ok("created", toDimensionResponse(created));
    }

    @PutMapping("/metrics/{metricName}/dimensions/{id}")
    public ApiResponse<MgmtAttributionDtos.AttributionDimensionResponse> updateDimension(@PathVariable String metricName,
                                                                                          @PathVariable String id,
                                                                                          @org.springframework.web.bind.annotation.RequestBody(required = false) MgmtAttributionDtos.AttributionDimensionUpdateRequest body,
                                                                                          HttpServletRequest req) {
        // Same checks and flag defaults as dimension create; the path id selects which dimension
        // is replaced.
        MgmtAttributionDtos.AttributionDimensionUpdateRequest safeBody = requireBody(body);
        String tenantId = support.targetTenantId(req);
        support.requireSameTenant(safeBody.tenantId(), tenantId);
        support.requireSameMetric(safeBody.metricName(), metricName);
        AttributionDimension updated = service.updateDimensionForMgmt(
            tenantId,
            metricName,
            id,
            requiredText(safeBody.name(), "name"),
            bool(safeBody.isDefault(), false),
            bool(safeBody.enabled(), true),
            levels(safeBody),
            safeBody.remark(),
            support.updatedBy(req));
        return ApiResponse.ok("updated", toDimensionResponse(updated));
    }

    @DeleteMapping("/metrics/{metricName}/dimensions/{id}")
    public ApiResponse<Void> deleteDimension(@PathVariable String metricName,
                                             @PathVariable String id,
                                             HttpServletRequest req) {
        // No body and no comparison; the dimension is identified by tenant, metricName and path id
        // alone.
        String tenantId = support.targetTenantId(req);
        service.deleteDimension(tenantId, metricName, id);
        return ApiResponse.ok("deleted");
    }

    // ---------- 关联 CRUD ----------

    @GetMapping("/metrics/{metricName}/correlations")
    public ApiResponse<List<MgmtAttributionDtos.AttributionCorrelationResponse>> listCorrelations(@PathVariable String metricName,
                                                                                                   HttpServletRequest req) {
        // Same read as the factor list, keeping only the correlations.
        AttributionKnowledgeResponse knowledge = knowledge(req, metricName);
        return ApiResponse.ok("ok", knowledge.correlations().stream().map(this::toCorrelationResponse).toList());
    }

    @PostMapping("/metrics/{metricName}/correlations")
    public ApiResponse<MgmtAttributionDtos.AttributionCorrelationResponse> createCorrelation(@PathVariable String metricName,
                                                                                               @org.springframework.web.bind.annotation.RequestBody(required = false) MgmtAttributionDtos.AttributionCorrelationCreateRequest body,
                                                                                               HttpServletRequest req) {
        // Correlation writes have no required-text check and no JSON conversion: relatedMetric,
        // direction and description pass through as given, possibly null, and only enabled is
        // defaulted, to true.
        MgmtAttributionDtos.AttributionCorrelationCreateRequest safeBody = requireBody(body);
        String tenantId = support.targetTenantId(req);
        support.requireSameTenant(safeBody.tenantId(), tenantId);
        support.requireSameMetric(safeBody.metricName(), metricName);
        AttributionCorrelation created = service.createCorrelationForMgmt(
            tenantId,
            metricName,
            safeBody.relatedMetric(),
            safeBody.direction(),
            safeBody.description(),
            bool(safeBody.enabled(), true),
            support.updatedBy(req));
        return ApiResponse.ok("created", toCorrelationResponse(created));
    }

    @PutMapping("/metrics/{metricName}/correlations/{id}")
    public ApiResponse<MgmtAttributionDtos.AttributionCorrelationResponse> updateCorrelation(@PathVariable String metricName,
                                                                                               @PathVariable String id,
                                                                                               @org.springframework.web.bind.annotation.RequestBody(required = false) MgmtAttributionDtos.AttributionCorrelationUpdateRequest body,
                                                                                               HttpServletRequest req) {
        // The body's relatedMetric is not passed here; the path id selects the correlation and
        // only direction, description, enabled and updatedBy are sent to the service.
        MgmtAttributionDtos.AttributionCorrelationUpdateRequest safeBody = requireBody(body);
        String tenantId = support.targetTenantId(req);
        support.requireSameTenant(safeBody.tenantId(), tenantId);
        support.requireSameMetric(safeBody.metricName(), metricName);
        AttributionCorrelation updated = service.updateCorrelationForMgmt(
            tenantId,
            metricName,
            id,
            safeBody.direction(),
            safeBody.description(),
            bool(safeBody.enabled(), true),
            support.updatedBy(req));
        return ApiResponse.ok("updated", toCorrelationResponse(updated));
    }

    @DeleteMapping("/metrics/{metricName}/correlations/{id}")
    public ApiResponse<Void> deleteCorrelation(@PathVariable String metricName,
                                               @PathVariable String id,
                                               HttpServletRequest req) {
        // No body and no comparison; the correlation is identified by tenant, metricName and path
        // id alone.
        String tenantId = support.targetTenantId(req);
        service.deleteCorrelation(tenantId, metricName, id);
        return ApiResponse.ok("deleted");
    }

    /**
     * Shared by the three list endpoints; it uses the values detail applies when no query
     * parameters are given (knowledgeType "all", onlyDefault false), so each list matches the
     * corresponding list in a default detail response.
     */
    private AttributionKnowledgeResponse knowledge(HttpServletRequest req, String metricName) {
        String tenantId = support.targetTenantId(req);
        return service.readKnowledge(tenantId, metricName, "all", false, true);
    }

    /**
     * isMissing is copied from the service summary unchanged.
     */
    private MgmtAttributionDtos.AttributionMetricResponse toMetricResponse(AttributionMetricSummary summary) {
        return new MgmtAttributionDtos.AttributionMetricResponse(
            summary.metricName(),
            summary.metricDisplayName(),
            summary.isMissing());
    }

    /**
     * total, pageNumber, pageSize and hasNext come straight from the service; only the items are
     * mapped.
     */
    private PagedResponse<MgmtAttributionDtos.AttributionMetricResponse> toMetricPageResponse(AttributionService.PagedMetricSummaries page) {
        return new PagedResponse<>(
            page.total(),
            page.pageNumber(),
            page.pageSize(),
            page.hasNext(),
            page.items().stream().map(this::toMetricResponse).toList());
    }

    /**
     * Metric name and display name go into a nested ref, and each list is mapped with the same
     * converters the single-list endpoints use, so the item shapes match.
     */
    private MgmtAttributionDtos.AttributionDetailResponse toDetailResponse(AttributionKnowledgeResponse detail) {
        return new MgmtAttributionDtos.AttributionDetailResponse(
            new MgmtAttributionDtos.AttributionMetricRefResponse(detail.metricName(), detail.metricDisplayName()),
            detail.factors().stream().map(this::toFactorResponse).toList(),
            detail.dimensions().stream().map(this::toDimensionResponse).toList(),
            detail.correlations().stream().map(this::toCorrelationResponse).toList());
    }

    /**
     * The tree is handed over as the AttributionTree model, not converted back to JSON here.
     */
    private MgmtAttributionDtos.AttributionFactorResponse toFactorResponse(AttributionFactor factor) {
        return new MgmtAttributionDtos.AttributionFactorResponse(
            factor.id(),
            factor.name(),
            factor.isDefault(),
            factor.enabled(),
            factor.tree(),
            factor.remark(),
            factor.updatedAt(),
            factor.updatedBy());
    }

    private MgmtAttributionDtos.AttributionDimensionResponse toDimensionResponse(AttributionDimension dimension) {
        return new MgmtAttributionDtos.AttributionDimensionResponse(
            dimension.id(),
            dimension.name(),
            dimension.isDefault(),
            dimension.enabled(),
            dimension.levels(),
            dimension.remark(),
            dimension.updatedAt(),
            dimension.updatedBy());
    }

    /**
     * The related metric's display name and isMissing come from the service result, not from any
     * request.
     */
    private MgmtAttributionDtos.AttributionCorrelationResponse toCorrelationResponse(AttributionCorrelation correlation) {
        return new MgmtAttributionDtos.AttributionCorrelationResponse(
            correlation.id(),
            correlation.relatedMetric(),
            correlation.relatedMetricDisplayName(),
            correlation.isMissing(),
            correlation.direction(),
            correlation.description(),
            correlation.enabled(),
            correlation.updatedAt(),
            correlation.updatedBy());
    }

    /**
     * Null, empty or whitespace-only text throws "<fieldName> required", e.g. "name required";
     * other text is returned untrimmed, so " a " keeps its spaces.
     */
    private String requiredText(String text, String fieldName) {
        if (text == null || text.isBlank()) {
            throw new GatewayValidationException(fieldName + " required");
        }
        return text;
    }

    /**
     * Request bodies are declared required=false, so Spring passes null when the body is absent;
     * this turns that into a GatewayValidationException with "request body required" for every
     * request type.
     */
    private <T> T requireBody(T body) {
        if (body == null) {
            throw new GatewayValidationException("request body required");
        }
        return body;
    }

    /**
     * Unboxes a nullable Boolean: null gives the default, anything else its own value.
     */
    private boolean bool(Boolean value, boolean defaultValue) {
        return value == null ? defaultValue : value;
    }

    /**
     * The three tree overloads pull the raw tree node out of each factor request type and give
     * null for a null body.
     */
    private AttributionTree tree(MgmtAttributionDtos.AttributionFactorCreateRequest body) {
        return tree(body == null ? null : body.tree());
    }

    private AttributionTree tree(MgmtAttributionDtos.AttributionFactorUpdateRequest body) {
        return tree(body == null ? null : body.tree());
    }

    private AttributionTree tree(MgmtAttributionDtos.AttributionFactorValidateRequest body) {
        return tree(body == null ? null : body.tree());
    }

    /**
     * A field that is absent (Java null) and a JSON null literal both yield a null tree; otherwise
     * convertValue maps the node, and the IllegalArgumentException Jackson raises when it cannot
     * is replaced by "tree invalid", dropping Jackson's detail.
     */
    private AttributionTree tree(com.fasterxml.jackson.databind.JsonNode tree) {
        if (tree == null || tree.isNull()) {
            return null;
        }
        try {
            return objectMapper.convertValue(tree, AttributionTree.class);
        } catch (IllegalArgumentException ex) {
            throw new GatewayValidationException("tree invalid");
        }
    }

    /**
     * The two levels overloads pull the raw levels node out of each dimension request type and
     * give null for a null body.
     */
    private List<AttributionLevel> levels(MgmtAttributionDtos.AttributionDimensionCreateRequest body) {
        return levels(body == null ? null : body.levels());
    }

    private List<AttributionLevel> levels(MgmtAttributionDtos.AttributionDimensionUpdateRequest body) {
        return levels(body == null ? null : body.levels());
    }

    /**
     * Absent or JSON-null levels give null rather than an empty list, while [] gives an empty
     * list; the TypeReference keeps the element type so items become AttributionLevel rather than
     * maps, and mapping failures become "levels invalid".
     */
    private List<AttributionLevel> levels(com.fasterxml.jackson.databind.JsonNode levels) {
        if (levels == null || levels.isNull()) {
            return null;
        }
        try {
            return objectMapper.convertValue(levels, new TypeReference<List<AttributionLevel>>() {});
        } catch (IllegalArgumentException ex) {
            throw new GatewayValidationException("levels invalid");
        }
    }
}
