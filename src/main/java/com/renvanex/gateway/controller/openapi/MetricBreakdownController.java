package com.renvanex.gateway.controller.openapi;

import com.renvanex.gateway.can.client.CanErrorMessageExtractor;
import com.renvanex.gateway.can.client.CanMetricClient;
import com.renvanex.gateway.metric.formatter.MetricBreakdownFormatter;
import com.renvanex.gateway.metric.service.MetricCacheService;
import com.renvanex.gateway.shared.exception.GatewayValidationException;
import com.renvanex.gateway.shared.exception.UpstreamBusinessException;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.renvanex.gateway.tenant.service.TenantService;
import com.fasterxml.jackson.databind.JsonNode;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Open API controller for metric breakdown.
 *
 * Returns the breakdown structure for one or multiple metrics.
 */
@RestController
@RequestMapping("/api")
public class MetricBreakdownController {

    /** Anymetrics client for breakdown queries. */
    private final CanMetricClient metricClient;
    /** Metric cache passed to the breakdown formatter. */
    private final MetricCacheService cacheService;
    /** Tenant service providing tenant configuration. */
    private final TenantService tenantService;

    public MetricBreakdownController(CanMetricClient metricClient,
                                    MetricCacheService cacheService,
                                    TenantService tenantService) {
        this.metricClient = metricClient;
        this.cacheService = cacheService;
        this.tenantService = tenantService;
    }

    /**
     * Get metric breakdown structure.
     *
     * Supports a single name or comma-separated batch names. For batch queries,
     * each metric's result is prefixed with its name in brackets.
     *
     * @param metric    comma-separated metric names
     * @param request   HTTP request with tenant context and auth overrides
     * @return plain-text breakdown summary per metric
     */
    @GetMapping(value = "/metrics/breakdown", produces = "text/plain;charset=UTF-8")
    public String getMetricBreakdown(@RequestParam(required = false) String metric,
                                     HttpServletRequest request) {
        if (metric == null || metric.isBlank()) {
            throw new GatewayValidationException("missing 'metric' parameter. Supports comma-separated metric names.");
        }
        String tenantId = MetricOpenApiSupport.getTenantId(request);
        TenantConfig tenant = MetricOpenApiSupport.getTenantConfig(tenantService, tenantId);
        String authTypeOverride = MetricOpenApiSupport.getAuthTypeOverride(request);
        String authValueOverride = MetricOpenApiSupport.getAuthValueOverride(request);

        // Splits on both the ASCII comma and the full-width comma. String.split drops trailing
        // empty entries, so "a," becomes ["a"] and takes the single path, while ",a" becomes ["",
        // "a"] and takes the batch path.
        String[] metrics = metric.split("[,，]");
        // A single name keeps the per-metric hint. The batch path turns that hint off for each
        // metric and appends one shared hint at the end instead.
        if (metrics.length == 1) {
            return fetchSingleBreakdown(tenant, tenantId, metrics[0].trim(), authTypeOverride, authValueOverride);
        }

        StringBuilder sb = new StringBuilder();
        for (String m : metrics) {
            String trimmed = m.trim();
            // Empty entries from ",," or a leading comma are skipped, so no upstream call is made
            // for them.
            if (trimmed.isEmpty()) continue;
            sb.append("[").append(trimmed).append("] ");
            sb.append(fetchSingleBreakdown(tenant, tenantId, trimmed, authTypeOverride, authValueOverride, false));
            sb.append("\n\n");
        }
        sb.append("Use metric_dimensions tool to get dimension details for any node.");
        return sb.toString().stripTrailing();
    }

    /**
     * Fetch breakdown for a single metric and return formatted text.
     *
     * @param tenant            tenant configuration
     * @param tenantId          tenant ID for cache lookups
     * @param metricName        metric name
     * @param authTypeOverride  optional auth type override from request
     * @param authValueOverride optional auth value override from request
     * @return formatted breakdown text or a no-breakdown message
     */
    private String fetchSingleBreakdown(TenantConfig tenant, String tenantId, String metricName,
                                        String authTypeOverride, String authValueOverride) {
        return fetchSingleBreakdown(tenant, tenantId, metricName, authTypeOverride, authValueOverride, true);
    }

    private String fetchSingleBreakdown(TenantConfig tenant, String tenantId, String metricName,
                                        String authTypeOverride, String authValueOverride,
                                        boolean includeHint) {
        // Metrics are fetched one after another. An exception for any one metric aborts the whole
        // batch, and no partial text is returned.
        JsonNode response = metricClient.fetchMetricBreakdown(
                tenant, metricName, authTypeOverride, authValueOverride);
        // A null response counts as an upstream failure, not as an empty breakdown.
        if (response == null) {
            throw new UpstreamBusinessException(UpstreamBusinessException.Source.ANYMETRICS,
                    "No response from anymetrics");
        }

        // A missing or non-boolean "success" field reads as false, so the response is treated as
        // an error.
        if (!response.path("success").asBoolean(false)) {
            throw new UpstreamBusinessException(UpstreamBusinessException.Source.ANYMETRICS,
                    CanErrorMessageExtractor.extractAnymetricsErrorMessage(response));
        }

        JsonNode data = response.path("data");
        // Success without a rootNode is a normal outcome and returns a message, not an error.
        if (data.isMissingNode() || data.isNull() || !data.has("rootNode")) {
            return "No breakdown available for metric '" + metricName + "'.";
        }

        return MetricBreakdownFormatter.format(data, cacheService, tenantId, includeHint);
    }
}
