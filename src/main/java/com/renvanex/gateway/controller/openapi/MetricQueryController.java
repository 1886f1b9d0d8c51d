/*
 * Forwards a JSON metric query for the caller's tenant to the CAN query client, then flattens the
 * JSON answer into CSV text. The tenant id and optional auth overrides are read from request
 * attributes through MetricOpenApiSupport, so the tenant id must already be on the request.
 */
package com.renvanex.gateway.controller.openapi;

import com.renvanex.gateway.can.client.CanQueryClient;
import com.renvanex.gateway.metric.formatter.MetricDataFormatter;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.renvanex.gateway.tenant.service.TenantService;
import com.fasterxml.jackson.databind.JsonNode;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Metric query proxy: forwards the query for the request's tenant and
 * returns the result as CSV.
 */
@RestController
@RequestMapping("/api")
public class MetricQueryController {

    private static final Logger log = LoggerFactory.getLogger(MetricQueryController.class);

    private final CanQueryClient canQueryClient;
    private final TenantService tenantService;

    public MetricQueryController(CanQueryClient canQueryClient, TenantService tenantService) {
        this.canQueryClient = canQueryClient;
        this.tenantService = tenantService;
    }

    @PostMapping(value = "/metrics/query", produces = "text/plain;charset=UTF-8")
    public ResponseEntity<String> queryMetrics(
            @RequestBody JsonNode requestBody,
            HttpServletRequest request) {

        String tenantId = MetricOpenApiSupport.getTenantId(request);
        // Throws not-found before anything is forwarded when the tenant is not loaded.
        TenantConfig tenant = MetricOpenApiSupport.getTenantConfig(tenantService, tenantId);

        // Either override may be null. Both are passed to the client as they are.
        String authTypeOverride = MetricOpenApiSupport.getAuthTypeOverride(request);
        String authValueOverride = MetricOpenApiSupport.getAuthValueOverride(request);

        // Only the metrics node is logged, or N/A when the body has none.
        log.info("Proxying metric query [tenant={}]: metrics={}", tenantId,
                requestBody.has("metrics") ? requestBody.get("metrics") : "N/A");

        JsonNode result = canQueryClient.queryMetrics(tenant, requestBody, authTypeOverride, authValueOverride);
        String csv = MetricDataFormatter.toCsv(result);
        return ResponseEntity.ok(csv);
    }
}
