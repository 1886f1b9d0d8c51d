/*
 * Wraps CanHttpClient calls to the CAN metrics endpoints for one tenant, building query maps or
 * request bodies and returning whatever JsonNode the HTTP layer yields. The single-page methods
 * pass the raw envelope through unchanged. fetchAllMetrics and fetchAllMetricsByCategories loop
 * over pages of 200 by calling the single-page methods, and concatenate each page's data.data
 * array into one ArrayNode. Each method takes authTypeOverride and authValueOverride, either
 * directly or through an overload that passes null for both, and hands them unchanged to
 * CanHttpClient. No state is kept between calls beyond the injected client and ObjectMapper.
 */
package com.renvanex.gateway.can.client;

import com.renvanex.gateway.tenant.model.TenantConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Component
public class CanMetricClient {

    private static final Logger log = LoggerFactory.getLogger(CanMetricClient.class);

    private final CanHttpClient http;
    /**
     * Used only to create the empty object and array nodes returned as merged or fallback results.
     */
    private final ObjectMapper objectMapper;

    public CanMetricClient(CanHttpClient http, ObjectMapper objectMapper) {
        this.http = http;
        this.objectMapper = objectMapper;
    }

    /**
     * Get a single page of metrics (raw CAN envelope)
     */
    public JsonNode fetchMetrics(TenantConfig tenant, String keyword, int pageNumber, int pageSize) {
        // Passes null for both auth overrides.
        return fetchMetrics(tenant, keyword, pageNumber, pageSize, null, null);
    }

    public JsonNode fetchMetrics(TenantConfig tenant, String keyword, int pageNumber, int pageSize,
                                 String authTypeOverride, String authValueOverride) {
        // LinkedHashMap keeps the parameters in insertion order for iteration: pageNumber, then
        // pageSize, then keyword when present.
        Map<String, String> query = new LinkedHashMap<>();
        query.put("pageNumber", String.valueOf(pageNumber));
        query.put("pageSize", String.valueOf(pageSize));
        // A null, empty or whitespace-only keyword is left out entirely rather than sent as an
        // empty filter.
        if (keyword != null && !keyword.isBlank()) {
            query.put("keyword", keyword);
        }
        log.debug("Fetching metrics [tenant={}]", tenant.getId());
        return http.getAnymetrics("fetchMetrics", tenant, "/metrics/list", query, authTypeOverride, authValueOverride);
    }

    /**
     * Get all metrics (pagination merged)
     * Expected CAN response shape: unwrapped data { "hasNext": boolean, "data": [ ... ] }
     */
    public JsonNode fetchAllMetrics(TenantConfig tenant) {
        // Passes null for both auth overrides.
        return fetchAllMetrics(tenant, null, null);
    }

    /**
     * Requests page 1 with pageSize 200 and no keyword, then keeps asking for the next page while
     * the wrapper's hasNext is true. When the first page is null or has no data, it returns an
     * empty object rather than an array. Otherwise it returns an ArrayNode, so callers must handle
     * both node types.
     */
    public JsonNode fetchAllMetrics(TenantConfig tenant, String authTypeOverride, String authValueOverride) {
        int pageNumber = 1;
        int pageSize = 200;

        JsonNode firstPage = fetchMetrics(tenant, null, pageNumber, pageSize, authTypeOverride, authValueOverride);
        if (firstPage == null) return objectMapper.createObjectNode();

        // A missing success field counts as success, because asBoolean(true) defaults to true.
        // Only the first page's flag is checked; later pages are never tested for success.
        if (!firstPage.path("success").asBoolean(true)) {
            String errMsg = CanErrorMessageExtractor.extractAnymetricsErrorMessage(firstPage);
            throw new RuntimeException(errMsg);
        }

        if (!firstPage.has("data")) return objectMapper.createObjectNode();

        JsonNode dataWrapper = firstPage.get("data");
        ArrayNode allMetrics = objectMapper.createArrayNode();

        // Items are copied only when data.data is an array; a missing or non-array inner data adds
        // nothing but does not by itself stop paging.
        if (dataWrapper.has("data") && dataWrapper.get("data").isArray()) {
            dataWrapper.get("data").forEach(allMetrics::add);
        }

        // A missing hasNext defaults to false. For example, page 1 with hasNext true and page 2
        // with hasNext false gives exactly two requests, for pageNumber 1 and 2.
        boolean hasNext = dataWrapper.has("hasNext") && dataWrapper.get("hasNext").asBoolean(false);

        while (hasNext) {
            pageNumber++;
            JsonNode page = fetchMetrics(tenant, null, pageNumber, pageSize, authTypeOverride, authValueOverride);
            // A null page, or one without data, ends paging silently and returns whatever was
            // gathered so far.
            if (page == null || !page.has("data")) break;
            JsonNode pageData = page.get("data");
            if (pageData.has("data") && pageData.get("data").isArray()) {
                pageData.get("data").forEach(allMetrics::add);
            }
            hasNext = pageData.has("hasNext") && pageData.get("hasNext").asBoolean(false);
        }

        log.info("Fetched {} metrics in total [tenant={}]", allMetrics.size(), tenant.getId());
        return allMetrics;
    }

    /**
     * Fetch metrics by multiple category IDs (each category paginated), merged into one array
     */
    public JsonNode fetchAllMetricsByCategories(TenantConfig tenant, List<String> categoryIds) {
        // Passes null for both auth overrides.
        return fetchAllMetricsByCategories(tenant, categoryIds, null, null);
    }

    /**
     * For each category in list order, requests pages from 1 at size 200 until hasNext is false,
     * appending every item to one shared array. An empty list returns an empty array and makes no
     * requests; a null list throws NullPointerException at the loop.
     */
    public JsonNode fetchAllMetricsByCategories(TenantConfig tenant, List<String> categoryIds,
                                                String authTypeOverride, String authValueOverride) {
        ArrayNode allMetrics = objectMapper.createArrayNode();
        for (String categoryId : categoryIds) {
            int pageNumber = 1;
            boolean hasNext = true;
            while (hasNext) {
                JsonNode result = fetchMetricsByCategory(tenant, categoryId, pageNumber, 200,
                        authTypeOverride, authValueOverride);
                // Unlike fetchAllMetrics, success is checked on every page. An explicit false on
                // any page of any category throws and discards all metrics gathered so far.
                if (result != null && !result.path("success").asBoolean(true)) {
                    String errMsg = CanErrorMessageExtractor.extractAnymetricsErrorMessage(result);
                    throw new RuntimeException(errMsg);
                }
                // A null result or missing data stops only the current category; the loop then
                // moves on to the next category.
                if (result == null || !result.has("data")) break;
                JsonNode dataWrapper = result.get("data");
                if (dataWrapper.has("data") && dataWrapper.get("data").isArray()) {
                    dataWrapper.get("data").forEach(allMetrics::add);
                }
                // hasNext is read before pageNumber is incremented. For example, a first page with
                // hasNext true makes the next request use pageNumber 2.
                hasNext = dataWrapper.has("hasNext") && dataWrapper.get("hasNext").asBoolean(false);
                pageNumber++;
            }
        }
        log.info("Fetched {} metrics from {} categories [tenant={}]",
                allMetrics.size(), categoryIds.size(), tenant.getId());
        return allMetrics;
    }

    /**
     * Get a single page of metrics by category (raw CAN envelope, passthrough to caller)
     * API: GET /metrics/list?metricCategoryId=xxx&pageNumber=1&pageSize=200
     */
    public JsonNode fetchMetricsByCategory(TenantConfig tenant, String categoryId,
                                            int pageNumber, int pageSize) {
        // Passes null for both auth overrides.
        return fetchMetricsByCategory(tenant, categoryId, pageNumber, pageSize, null, null);
    }

    public JsonNode fetchMetricsByCategory(TenantConfig tenant, String categoryId,
                                            int pageNumber, int pageSize,
                                            String authTypeOverride, String authValueOverride) {
        Map<String, String> query = new LinkedHashMap<>();
        // categoryId is added without a null check, and no keyword parameter is ever sent on this
        // path.
        query.put("metricCategoryId", categoryId);
        query.put("pageNumber", String.valueOf(pageNumber));
        query.put("pageSize", String.valueOf(pageSize));
        log.debug("Fetching metrics by category [tenant={}]", tenant.getId());
        return http.getAnymetrics("fetchMetricsByCategory", tenant, "/metrics/list", query,
                authTypeOverride, authValueOverride);
    }

    /**
     * Get metrics tree (the envelope's "data" node, or an empty object if absent)
     * API: GET /metrics/treeList
     */
    public JsonNode fetchMetricsTree(TenantConfig tenant) {
        // Passes null for both auth overrides.
        return fetchMetricsTree(tenant, null, null);
    }

    /**
     * Unwraps the envelope's data node, with Map.of() supplying no query parameters. success is
     * not checked, so an error envelope without data yields an empty object.
     */
    public JsonNode fetchMetricsTree(TenantConfig tenant, String authTypeOverride, String authValueOverride) {
        log.debug("Fetching metrics tree [tenant={}]", tenant.getId());
        JsonNode body = http.getAnymetrics("fetchMetricsTree", tenant, "/metrics/treeList", Map.of(),
                authTypeOverride, authValueOverride);
        if (body != null && body.has("data")) {
            return body.get("data");
        }
        return objectMapper.createObjectNode();
    }

    /**
     * Passthrough: batchDetail
     * API: GET /metrics/batchDetail
     */
    public JsonNode fetchMetricsBatchDetail(TenantConfig tenant, List<String> metricNames,
                                            String authTypeOverride, String authValueOverride) {
        // LinkedMultiValueMap lets a key repeat, so each non-null name becomes its own metricNames
        // entry in list order. Null names are skipped, and an empty list sends no metricNames at
        // all.
        MultiValueMap<String, String> query = new LinkedMultiValueMap<>();
        metricNames.forEach(name -> {
            if (name != null) query.add("metricNames", name);
        });
        log.debug("Passthrough batchDetail [tenant={}]", tenant.getId());
        // Return raw CAN response for passthrough
        return http.getAnymetrics("fetchMetricsBatchDetail", tenant, "/metrics/batchDetail", query,
                authTypeOverride, authValueOverride);
    }

    /**
     * Passthrough: breakdown attribution analysis
     * API: POST /attribution/breakdown with body {"metric":"..."}
     */
    public JsonNode fetchMetricBreakdown(TenantConfig tenant, String metricCode,
                                         String authTypeOverride, String authValueOverride) {
        // Map.of rejects null values, so a null metricCode throws NullPointerException here,
        // before any request is made.
        Map<String, Object> body = Map.of("metric", metricCode);
        log.debug("Fetching metric breakdown [tenant={}, metric={}]", tenant.getId(), metricCode);
        return http.postAnymetrics("fetchMetricBreakdown", tenant, "/attribution/breakdown",
                body, authTypeOverride, authValueOverride);
    }
}
