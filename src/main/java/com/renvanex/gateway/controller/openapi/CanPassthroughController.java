/*
 * Maps gateway routes onto three CAN client beans, and every handler follows one path. tenant()
 * turns the request's tenant id into a TenantConfig through TenantService. The auth type and value
 * overrides are read from the request via MetricOpenApiSupport. Both go, with the call-specific
 * arguments, to a metric, category or dimension client, whose JsonNode result becomes the response
 * body. The controller holds only its injected collaborators.
 */
package com.renvanex.gateway.controller.openapi;

import com.renvanex.gateway.can.client.CanCategoryClient;
import com.renvanex.gateway.can.client.CanDimensionClient;
import com.renvanex.gateway.can.client.CanMetricClient;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.renvanex.gateway.tenant.service.TenantService;
import com.fasterxml.jackson.databind.JsonNode;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Open API pass-through to CAN under /api/can, mirroring the CAN paths.
 *
 * Each handler forwards the caller's tenant and auth override and returns the CAN answer
 * unchanged; gateway-side errors are answered as CanErrorEnvelope.
 */
@RestController
@RequestMapping("/api/can")
public class CanPassthroughController {

    private final CanMetricClient metricClient;
    private final CanCategoryClient categoryClient;
    private final CanDimensionClient dimensionClient;
    private final TenantService tenantService;

    public CanPassthroughController(CanMetricClient metricClient,
                                    CanCategoryClient categoryClient,
                                    CanDimensionClient dimensionClient,
                                    TenantService tenantService) {
        this.metricClient = metricClient;
        this.categoryClient = categoryClient;
        this.dimensionClient = dimensionClient;
        this.tenantService = tenantService;
    }

    /**
     * Without pageNumber and pageSize, the call asks for page 1 with 20 items per page.
     */
    @GetMapping("/metrics/list")
    public JsonNode metricList(@RequestParam(required = false) String keyword,
                               @RequestParam(required = false) String metricCategoryId,
                               @RequestParam(defaultValue = "1") int pageNumber,
                               @RequestParam(defaultValue = "20") int pageSize,
                               HttpServletRequest request) {
        // A non-blank metricCategoryId selects the by-category fetch and drops keyword; otherwise
        // keyword, possibly null, is used. Example: ?keyword=gmv&metricCategoryId=c1 lists
        // category c1 and does not pass gmv on.
        if (metricCategoryId != null && !metricCategoryId.isBlank()) {
            return metricClient.fetchMetricsByCategory(tenant(request), metricCategoryId, pageNumber, pageSize,
                    MetricOpenApiSupport.getAuthTypeOverride(request), MetricOpenApiSupport.getAuthValueOverride(request));
        }
        return metricClient.fetchMetrics(tenant(request), keyword, pageNumber, pageSize,
                MetricOpenApiSupport.getAuthTypeOverride(request), MetricOpenApiSupport.getAuthValueOverride(request));
    }

    @GetMapping("/metrics/treeList")
    public JsonNode metricTree(HttpServletRequest request) {
        return metricClient.fetchMetricsTree(tenant(request),
                MetricOpenApiSupport.getAuthTypeOverride(request), MetricOpenApiSupport.getAuthValueOverride(request));
    }

    /**
     * metricNames is required; Spring binds both repeated parameters and a comma-separated value,
     * so ?metricNames=a,b gives [a, b].
     */
    @GetMapping("/metrics/batchDetail")
    public JsonNode metricBatchDetail(@RequestParam List<String> metricNames, HttpServletRequest request) {
        return metricClient.fetchMetricsBatchDetail(tenant(request), metricNames,
                MetricOpenApiSupport.getAuthTypeOverride(request), MetricOpenApiSupport.getAuthValueOverride(request));
    }

    @PostMapping("/attribution/breakdown")
    public JsonNode breakdown(@RequestBody JsonNode body, HttpServletRequest request) {
        // path never returns null, and asText(null) yields null when metric is missing or JSON
        // null. Only the metric name is forwarded; the rest of the body is dropped.
        return metricClient.fetchMetricBreakdown(tenant(request), body.path("metric").asText(null),
                MetricOpenApiSupport.getAuthTypeOverride(request), MetricOpenApiSupport.getAuthValueOverride(request));
    }

    @GetMapping("/category/list")
    public JsonNode categoryList(@RequestParam(required = false) String categoryType, HttpServletRequest request) {
        // categoryType is optional and is passed through as null when absent.
        return categoryClient.fetchCategoryListResponseRaw(tenant(request), categoryType,
                MetricOpenApiSupport.getAuthTypeOverride(request), MetricOpenApiSupport.getAuthValueOverride(request));
    }

    @GetMapping("/dimension/detail")
    public JsonNode dimensionDetail(@RequestParam String dimName, HttpServletRequest request) {
        // dimName is a required query parameter.
        return dimensionClient.fetchDimensionDetail(tenant(request), dimName,
                MetricOpenApiSupport.getAuthTypeOverride(request), MetricOpenApiSupport.getAuthValueOverride(request));
    }

    @PostMapping("/dimension/list")
    public JsonNode dimensionList(@RequestBody JsonNode body, HttpServletRequest request) {
        // path on a missing pager yields a missing node, whose asInt returns the given default;
        // categoryId and keyword likewise become null when absent. Example: body
        // {"pager":{"pageNumber":3}} requests page 3 of 20, and body {} requests page 1 of 20.
        JsonNode pager = body.path("pager");
        return dimensionClient.fetchDimensionList(tenant(request),
                body.path("categoryId").asText(null), body.path("keyword").asText(null),
                pager.path("pageNumber").asInt(1), pager.path("pageSize").asInt(20),
                MetricOpenApiSupport.getAuthTypeOverride(request), MetricOpenApiSupport.getAuthValueOverride(request));
    }

    @PostMapping("/dimension/values")
    public JsonNode dimensionValues(@RequestBody JsonNode body, HttpServletRequest request) {
        // Unlike the other POST handlers, this one forwards the whole body as received.
        return dimensionClient.fetchDimensionValuesPassthrough(tenant(request), body,
                MetricOpenApiSupport.getAuthTypeOverride(request), MetricOpenApiSupport.getAuthValueOverride(request));
    }

    private TenantConfig tenant(HttpServletRequest request) {
        // Resolved anew on each call; the controller caches no TenantConfig.
        return MetricOpenApiSupport.getTenantConfig(tenantService, MetricOpenApiSupport.getTenantId(request));
    }
}
