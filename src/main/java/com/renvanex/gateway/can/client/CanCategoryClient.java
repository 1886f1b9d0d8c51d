/*
 * Wraps GET /category/list on the CAN Metrics API for one tenant and always sends a categoryType
 * query parameter, which defaults to CATEGORY_METRIC. Each method hands the URL, headers and error
 * translation to CanHttpClient.getAnymetrics. fetchCategoryList unwraps the response's data field.
 * The two raw variants return the whole body as received, including any success flag or error
 * fields.
 */
package com.renvanex.gateway.can.client;

import com.renvanex.gateway.tenant.model.TenantConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * CategoryClient calls the CAN Metrics API's category endpoints.
 *
 * GET /category/list
 * Auth: taken from TenantConfig unless overridden per request.
 */
@Component
public class CanCategoryClient {

    private static final Logger log = LoggerFactory.getLogger(CanCategoryClient.class);

    private final CanHttpClient http;
    /**
     * Used only to build the empty array returned when the body has no data field.
     */
    private final ObjectMapper objectMapper;

    public CanCategoryClient(
            CanHttpClient http,
            ObjectMapper objectMapper) {
        this.http = http;
        this.objectMapper = objectMapper;
    }

    /**
     * Fetch all metric categories from CAN.
     *
     * @return category nodes from data, or empty array node when API returns no data
     */
    public JsonNode fetchCategoryList(TenantConfig tenant) {
        // Passes null overrides, so CanHttpClient.buildHeaders falls back to the tenant's own auth
        // type and value.
        return fetchCategoryList(tenant, "CATEGORY_METRIC", null, null);
    }

    public JsonNode fetchCategoryList(TenantConfig tenant, String categoryType,
                                       String authTypeOverride, String authValueOverride) {
        // A null or blank type, such as "  ", becomes CATEGORY_METRIC, so Map.of below never
        // receives a null value, which it would reject.
        String type = (categoryType != null && !categoryType.isBlank()) ? categoryType : "CATEGORY_METRIC";
        log.debug("Fetching categories [tenant={}, type={}]", tenant.getId(), type);
        // The operation label carries the type, for example "fetchCategoryList(CATEGORY_METRIC)",
        // and appears in the timeout, connection and HTTP exceptions thrown by callUpstream.
        JsonNode body = http.getAnymetrics("fetchCategoryList(" + type + ")", tenant, "/category/list",
                java.util.Map.of("categoryType", type),
                authTypeOverride, authValueOverride);
        // A null body or one without a data key yields an empty array. A data key that holds JSON
        // null is returned as that null node, not replaced.
        if (body != null && body.has("data")) {
            return body.get("data");
        }
        return objectMapper.createArrayNode();
    }

    /**
     * Fetch the full category list response envelope.
     */
    public JsonNode fetchCategoryListResponseRaw(TenantConfig tenant, String categoryType,
                                                   String authTypeOverride, String authValueOverride) {
        // Uses the same type default as fetchCategoryList but does no unwrapping, so a
        // success=false envelope reaches the caller unchanged.
        String type = (categoryType != null && !categoryType.isBlank()) ? categoryType : "CATEGORY_METRIC";
        log.debug("Fetching categories raw [tenant={}, type={}]", tenant.getId(), type);
        return http.getAnymetrics("fetchCategoryListResponseRaw(" + type + ")", tenant, "/category/list",
                java.util.Map.of("categoryType", type),
                authTypeOverride, authValueOverride);
    }

    /**
     * Always asks for CATEGORY_METRIC with the tenant's own auth. It returns the body unchanged,
     * which may be null.
     */
    public JsonNode fetchCategoryListRaw(TenantConfig tenant) {
        log.debug("Fetching categories raw [tenant={}]", tenant.getId());
        return http.getAnymetrics("fetchCategoryListRaw", tenant, "/category/list",
                java.util.Map.of("categoryType", "CATEGORY_METRIC"),
                null, null);
    }
}
