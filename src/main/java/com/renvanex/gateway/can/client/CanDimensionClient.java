package com.renvanex.gateway.can.client;

import com.renvanex.gateway.shared.exception.UpstreamBusinessException;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * DimensionClient calls the CAN Metrics API's dimension endpoints.
 *
 * Two main operations:
 *   1. fetchDimensionsAll  — GET /metrics/dimensionAll?metricNames=a&metricNames=b&...
 *      Returns all dimensions for a list of metric names.
 *
 *   2. fetchDimensionValues — POST /dimension/values { dimName, pageNumber, pageSize }
 *      Returns the allowed values for a single dimension.
 */
@Component
public class CanDimensionClient {

    private static final Logger log = LoggerFactory.getLogger(CanDimensionClient.class);

    private final CanHttpClient   http;
    private final ObjectMapper    objectMapper;

    public CanDimensionClient(
            CanHttpClient http,
            ObjectMapper objectMapper) {
        this.http   = http;
        this.objectMapper   = objectMapper;
    }

    /**
     * Fetch all dimensions for the specified metric names.
     *
     * CAN API: GET /metrics/dimensionAll
     *   ?metricNames={{m1}}&metricNames={{m2}}...
     *
     * @param tenant   resolved tenant config
     * @param metricNames metric names; null entries are skipped
     * @return the "data" object of the response, or an empty object node when absent
     */
    public JsonNode fetchDimensionsAll(TenantConfig tenant, List<String> metricNames) {
        return fetchDimensionsAll(tenant, metricNames, null, null);
    }

    public JsonNode fetchDimensionsAll(TenantConfig tenant, List<String> metricNames,
                                          String authTypeOverride, String authValueOverride) {
        // A null or empty list returns an empty object without calling upstream.
        if (metricNames == null || metricNames.isEmpty()) {
            return objectMapper.createObjectNode();
        }

        // Build MultiValueMap to produce repeated params: ?metricNames=a&metricNames=b&...
        MultiValueMap<String, String> query = new LinkedMultiValueMap<>();
        // Null names are skipped. If every name is null, the request still goes out with no
        // metricNames parameter.
        metricNames.forEach(name -> {
            if (name != null) {
                query.add("metricNames", name);
            }
        });

        log.debug("Fetching dimensions [tenant={}]", tenant.getId());
        JsonNode body = http.getAnymetrics("fetchDimensionsAll", tenant, "/metrics/dimensionAll", query, authTypeOverride, authValueOverride);

        // A body with success=false is surfaced as an error instead of returning empty data.
        if (body != null && !body.path("success").asBoolean(true)) {
            // A missing success field counts as true. The message comes from
            // CanErrorMessageExtractor and the source is ANYMETRICS, unlike the SEMANTIC source
            // used for /dimension/values.
            throw new UpstreamBusinessException(
                    UpstreamBusinessException.Source.ANYMETRICS,
                    com.renvanex.gateway.can.client.CanErrorMessageExtractor.extractAnymetricsErrorMessage(body)
            );
        }

        // An explicit "data": null is returned as a JSON null node, not an empty object.
        if (body != null && body.has("data")) {
            return body.get("data");
        }
        return objectMapper.createObjectNode();
    }

    /**
     * Fetch allowed values for a single dimension.
     *
     * POST /dimension/values.
     *
     * @param tenant  resolved tenant
     * @param dimName dimension name
     * @param pageSize max values to return
     * @return list of allowed string values; empty list if CAN returns no data
     */
    public List<String> fetchDimensionValues(TenantConfig tenant, String dimName, int pageSize) {
        return fetchDimensionValues(tenant, dimName, pageSize, null, null);
    }

    public List<String> fetchDimensionValues(TenantConfig tenant, String dimName, int pageSize,
                                               String authTypeOverride, String authValueOverride) {
        // pageNumber is fixed at 1, so at most pageSize values from the first page are ever
        // returned.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("dimName",    dimName);
        body.put("pageNumber", 1);
        body.put("pageSize",   pageSize);

        JsonNode responseBody = http.postAnymetrics("fetchDimensionValues(" + dimName + ")", tenant, "/dimension/values", body, authTypeOverride, authValueOverride);

        // A null body yields an empty list, with no log line.
        if (responseBody == null) return List.of();

        // success=false is raised instead of silently returning an empty list.
        if (responseBody.has("success") && !responseBody.path("success").asBoolean(true)) {
            // errorMsg falls back to a fixed text when missing. The raw body in the warning is cut
            // to 1024 characters by truncateForLog.
            String msg = responseBody.path("errorMsg").asText("CAN API returned success=false");
            log.warn("Semantic upstream success=false on fetchDimensionValues; errorMsg='{}'; raw={}",
                    msg, com.renvanex.gateway.can.client.CanHttpClient.truncateForLog(responseBody.toString()));
            throw new UpstreamBusinessException(UpstreamBusinessException.Source.SEMANTIC, msg);
        }

        return parseValueRows(responseBody);
    }

    /**
     * Parse the rows out of a /dimension/values response body.
     * Expected shape: {data:{table:{dimName:[[val1],[val2],...]}}}
     * This method returns the first scalar from each row array.
     */
    private List<String> parseValueRows(JsonNode responseBody) {
        // Only the first field under "table" is read; its key is not compared with the requested
        // dimName. Example: {"city":[["A"],[null],[""],["B"],[]]} gives ["A","B"].
        if (responseBody == null || !responseBody.has("data")) return List.of();
        JsonNode data = responseBody.get("data");
        if (!data.has("table")) return List.of();

        // Jackson object nodes keep field order, so "first" means first as it appeared in the
        // response.
        Iterator<Map.Entry<String, JsonNode>> fields = data.get("table").fields();
        if (!fields.hasNext()) return List.of();

        JsonNode rows = fields.next().getValue();
        if (!rows.isArray()) return List.of();

        List<String> values = new ArrayList<>();
        for (JsonNode row : rows) {
            if (row.isArray() && !row.isEmpty() && !row.get(0).isNull()) {
                // Numbers come back as their text, e.g. 42 becomes "42". A nested object or array
                // gives "" and is skipped as blank.
                String val = row.get(0).asText();
                if (!val.isBlank()) values.add(val);
            }
        }
        return values;
    }

    /**
     * Probe the CAN API for values of a named dimension, filtered by keyword.
     *
     * @param tenant            active tenant config
     * @param dimName           dimension name
     * @param keyword           keyword filter
     * @param pageSize          max values to return
     * @param authTypeOverride  auth type override
     * @param authValueOverride auth value override
     */
    public List<String> probeValues(TenantConfig tenant, String dimName, String keyword, int pageSize,
                                       String authTypeOverride, String authValueOverride) {
        // Same request as fetchDimensionValues plus dimValueKeyword, which is put even when
        // keyword is null.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("dimName",         dimName);
        body.put("pageNumber",      1);
        body.put("pageSize",        pageSize);
        body.put("dimValueKeyword", keyword);

        JsonNode responseBody = http.postAnymetrics("probeValues(" + dimName + ")", tenant, "/dimension/values", body, authTypeOverride, authValueOverride);
        // Unlike fetchDimensionValues, a null body goes to parseValueRows, which returns an empty
        // list, and success=false is thrown without a log line.
        if (responseBody != null && responseBody.has("success") && !responseBody.path("success").asBoolean(true)) {
            String msg = responseBody.path("errorMsg").asText("CAN API returned success=false");
            throw new UpstreamBusinessException(UpstreamBusinessException.Source.SEMANTIC, msg);
        }
        return parseValueRows(responseBody);
    }

    /**
     * Dimension values passthrough.
     *
     * POST /dimension/values — returns the upstream response unchanged.
     *
     * @param requestBody Request body forwarded unchanged.
     */
    public JsonNode fetchDimensionValuesPassthrough(TenantConfig tenant, JsonNode requestBody,
                                                    String authTypeOverride, String authValueOverride) {
        log.debug("Passthrough dimensionValues [tenant={}]", tenant.getId());
        // No success check here; upstream errors inside an HTTP 200 body reach the caller
        // unchanged.
        return http.postAnymetrics("fetchDimensionValuesPassthrough", tenant, "/dimension/values", requestBody, authTypeOverride, authValueOverride);
    }

    /**
     * Fetch metadata for a single dimension.
     *
     * GET /dimension/detail?dimName={{dimension_name}}
     */
    public JsonNode fetchDimensionDetail(TenantConfig tenant, String dimName,
                                            String authTypeOverride, String authValueOverride) {
        log.debug("Passthrough dimensionDetail [tenant={}]", tenant.getId());
        Map<String, String> query = new LinkedHashMap<>();
        query.put("dimName", dimName);
        return http.getAnymetrics("fetchDimensionDetail", tenant, "/dimension/detail", query, authTypeOverride, authValueOverride);
    }

    /**
     * List dimensions in a category or matching a keyword.
     *
     * POST /dimension/list
     * { "categoryId": "{{category_id}}", "keyword": "...", "pager": { "pageNumber": 1, "pageSize": 20 } }
     *
     * Returns the full CAN response as-is.
     */
    public JsonNode fetchDimensionList(TenantConfig tenant,
                                       String categoryId, String keyword,
                                       int pageNumber, int pageSize,
                                       String authTypeOverride, String authValueOverride) {
        // categoryId and keyword are omitted when null or blank, while pager is always sent.
        ObjectNode body = objectMapper.createObjectNode();
        if (categoryId != null && !categoryId.isBlank())
            body.put("categoryId", categoryId);
        if (keyword != null && !keyword.isBlank())
            body.put("keyword", keyword);
        ObjectNode pager = body.putObject("pager");
        pager.put("pageNumber", pageNumber);
        pager.put("pageSize",   pageSize);

        log.debug("Fetching dimension list [tenant={}, categoryId={}, keyword={}]",
                tenant.getId(), categoryId, keyword);
        return http.postAnymetrics("fetchDimensionList", tenant, "/dimension/list", body, authTypeOverride, authValueOverride);
    }
}
