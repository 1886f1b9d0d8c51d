/*
 * Forwards a tenant's metric query to CAN's /metrics/query endpoint through
 * CanHttpClient.postSemantic and returns the response unchanged. The two-argument overload passes
 * null for both auth overrides.
 */
package com.renvanex.gateway.can.client;

import com.renvanex.gateway.tenant.model.TenantConfig;
import com.fasterxml.jackson.databind.JsonNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CanQueryClient {

    private static final Logger log = LoggerFactory.getLogger(CanQueryClient.class);

    private final CanHttpClient http;

    public CanQueryClient(CanHttpClient http) {
        this.http = http;
    }

    /**
     * Metric query proxy (raw CAN envelope, passthrough to caller)
     * API: POST /metrics/query
     */
    public JsonNode queryMetrics(TenantConfig tenant, JsonNode requestBody) {
        return queryMetrics(tenant, requestBody, null, null);
    }

    /**
     * The request body is forwarded as given, without validation or rewriting, and goes through
     * postSemantic rather than the postAnymetrics calls the metric client uses.
     */
    public JsonNode queryMetrics(TenantConfig tenant, JsonNode requestBody,
                                 String authTypeOverride, String authValueOverride) {
        log.debug("Proxying metric query [tenant={}]", tenant.getId());
        // Return raw CAN response for passthrough
        return http.postSemantic("queryMetrics", tenant, "/metrics/query", requestBody,
                authTypeOverride, authValueOverride);
    }
}
