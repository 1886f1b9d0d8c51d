/*
 * Thin pass-through over CanHttpClient for callers that supply their own anymetrics path. Each
 * method forwards tenant, path, query or body, and the auth overrides unchanged, then returns the
 * client's JsonNode. Unlike the other clients, these calls use the CanHttpClient overloads that
 * take no leading name string.
 */
package com.renvanex.gateway.can.client;

import com.renvanex.gateway.tenant.model.TenantConfig;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;

@Component
public class CanResourceClient {

    private final CanHttpClient http;

    public CanResourceClient(CanHttpClient http) {
        this.http = http;
    }

    public JsonNode getAnymetrics(TenantConfig tenant, String path, Map<String, String> queryParams,
                                  String authTypeOverride, String authValueOverride) {
        return http.getAnymetrics(tenant, path, queryParams, authTypeOverride, authValueOverride);
    }

    /**
     * The MultiValueMap overload lets a parameter key repeat, as batchDetail does with
     * metricNames.
     */
    public JsonNode getAnymetrics(TenantConfig tenant, String path, MultiValueMap<String, String> queryParams,
                                  String authTypeOverride, String authValueOverride) {
        return http.getAnymetrics(tenant, path, queryParams, authTypeOverride, authValueOverride);
    }

    public JsonNode postAnymetrics(TenantConfig tenant, String path, JsonNode body,
                                   String authTypeOverride, String authValueOverride) {
        return http.postAnymetrics(tenant, path, body, authTypeOverride, authValueOverride);
    }

    /**
     * Sends formData through postAnymetricsForm rather than as a JSON body.
     */
    public JsonNode postAnymetricsForm(TenantConfig tenant, String path, MultiValueMap<String, String> formData,
                                       String authTypeOverride, String authValueOverride) {
        return http.postAnymetricsForm(tenant, path, formData, authTypeOverride, authValueOverride);
    }
}
