/*
 * Builds query parameters for CAN's /dataset/list and /dataset/info GET endpoints and passes them
 * to CanHttpClient.getAnymetrics. Both methods return the upstream body unchanged, so callers must
 * inspect any success flag or error fields themselves. Optional auth overrides replace the
 * tenant's auth type or value per header.
 */
package com.renvanex.gateway.can.client;

import com.renvanex.gateway.tenant.model.TenantConfig;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CanDatasetClient {

    private static final Logger log = LoggerFactory.getLogger(CanDatasetClient.class);

    private final CanHttpClient http;

    public CanDatasetClient(CanHttpClient http) {
        this.http = http;
    }

    /**
     * CAN API: GET /dataset/list?pageNum={{pageNum}}&pageSize={{pageSize}}&keyword={{keyword}}
     *
     * Auth: supports per-request override.
     */
    public JsonNode fetchDatasetList(TenantConfig tenant, String keyword, int pageNum, int pageSize,
                                        String authTypeOverride, String authValueOverride) {
        // The LinkedHashMap keeps the parameters in the URL in the order pageNum, pageSize,
        // keyword.
        Map<String, String> query = new LinkedHashMap<>();
        query.put("pageNum",  String.valueOf(pageNum));
        query.put("pageSize", String.valueOf(pageSize));
        // A null keyword is sent as an empty string, so the keyword parameter is always present.
        // getAnymetrics would otherwise drop a null value entirely.
        query.put("keyword",  keyword != null ? keyword : "");

        log.debug("Fetching dataset list [tenant={}]", tenant.getId());
        return http.getAnymetrics("fetchDatasetList", tenant, "/dataset/list", query, authTypeOverride, authValueOverride);
    }

    /**
     * CAN API: GET /dataset/info?name={{dataset_name}}
     */
    public JsonNode fetchDatasetInfo(TenantConfig tenant, String name,
                                        String authTypeOverride, String authValueOverride) {
        log.debug("Fetching dataset info [tenant={}, name={}]", tenant.getId(), name);
        // If name is null, getAnymetrics' null filter drops it, and the request goes out with no
        // name parameter at all.
        Map<String, String> query = new LinkedHashMap<>();
        query.put("name", name);
        return http.getAnymetrics("fetchDatasetInfo", tenant, "/dataset/info", query, authTypeOverride, authValueOverride);
    }
}
