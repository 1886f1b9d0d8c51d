/*
 * Sends every CAN request made by the domain clients. It builds the URL from the configured api or
 * query base URL plus a path normalized to begin with a slash. It adds tenant-id, auth-type and
 * auth-value headers, runs the exchange through one shared RestTemplate, and returns the parsed
 * JSON body. Overloads without an operation label derive one from the path, and the Map GET
 * overload converts to a MultiValueMap, so every GET ends in a single method. Each exchange runs
 * inside callUpstream, which maps timeouts, connection failures and HTTP status errors to the
 * gateway's upstream exceptions. A successful body that reports an error inside is returned
 * untouched.
 */
package com.renvanex.gateway.can.client;

import com.renvanex.gateway.config.CanApiProperties;
import com.renvanex.gateway.shared.exception.UpstreamBusinessException;
import com.renvanex.gateway.shared.exception.UpstreamConnectionException;
import com.renvanex.gateway.shared.exception.UpstreamTimeoutException;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Low-level HTTP client that injects the 3 CAN context headers
 * and maps upstream errors to the {@link com.renvanex.gateway.shared.exception} hierarchy.
 *
 * <h3>Upstream error mapping</h3>
 * <ul>
 *   <li>{@link SocketTimeoutException} (connect or read)  → {@link UpstreamTimeoutException}</li>
 *   <li>Other {@link ResourceAccessException} → {@link UpstreamConnectionException}</li>
 *   <li>{@link org.springframework.web.client.HttpStatusCodeException}
 *       (4xx / 5xx) → {@link UpstreamBusinessException}</li>
 * </ul>
 *
 * <p>Business errors reported inside an HTTP 200 body are <b>not</b> mapped
 * here; the domain clients inspect the body for that class of error.
 */
@Component
public class CanHttpClient {

    /** Max chars of an upstream body included in a log line. */
    private static final int RAW_BODY_LOG_LIMIT = 1024;

    private final RestTemplate    restTemplate;
    private final CanApiProperties props;

    public CanHttpClient(RestTemplateBuilder builder, CanApiProperties props) {
        // Connect and read timeouts use the same configured value. The template is built once here
        // and shared by every call.
        this.restTemplate = builder
                .setConnectTimeout(props.getClientTimeout())
                .setReadTimeout(props.getClientTimeout())
                .build();
        this.props = props;
    }

    /**
     * Looked up on each call rather than stored. The api settings serve the GET, JSON POST and
     * form POST methods, while queryApi serves only postSemantic.
     */
    private CanApiProperties.Api api() {
        return props.getApi();
    }

    private CanApiProperties.Api queryApi() {
        return props.getQuery();
    }

    /**
     * The derived label for path "category/list" is "getAnymetrics(/category/list)". A blank path
     * throws IllegalArgumentException here, before any request is sent.
     */
    JsonNode getAnymetrics(TenantConfig tenant, String path, Map<String, String> queryParams,
                            String authTypeOverride, String authValueOverride) {
        return getAnymetrics("getAnymetrics(" + normalizeAnymetricsPath(path) + ")",
                tenant, path, queryParams, authTypeOverride, authValueOverride);
    }

    JsonNode getAnymetrics(String operation, TenantConfig tenant, String path, Map<String, String> queryParams,
                            String authTypeOverride, String authValueOverride) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        // Entries with a null key or value are skipped, so {name=null} produces no name parameter.
        // Each key carries a single value.
        if (queryParams != null) {
            queryParams.forEach((key, value) -> {
                if (key != null && value != null) {
                    params.add(key, value);
                }
            });
        }
        return getAnymetrics(operation, tenant, path, params, authTypeOverride, authValueOverride);
    }

    /**
     * This variant serves parameters that repeat a key, such as metricNames=a&metricNames=b.
     */
    JsonNode getAnymetrics(TenantConfig tenant, String path, MultiValueMap<String, String> queryParams,
                            String authTypeOverride, String authValueOverride) {
        return getAnymetrics("getAnymetrics(" + normalizeAnymetricsPath(path) + ")",
                tenant, path, queryParams, authTypeOverride, authValueOverride);
    }

    JsonNode getAnymetrics(String operation, TenantConfig tenant, String path, MultiValueMap<String, String> queryParams,
                            String authTypeOverride, String authValueOverride) {
        String normalizedPath = normalizeAnymetricsPath(path);
        UriComponentsBuilder builder = UriComponentsBuilder
                .fromHttpUrl(api().getBaseUrl() + normalizedPath);
        // A null parameter map produces a URL with no query string.
        MultiValueMap<String, String> params = queryParams == null ? new LinkedMultiValueMap<>() : queryParams;
        // encode() percent-encodes the components, so a keyword containing a space is sent as %20.
        URI uri = builder.queryParams(params).build().encode().toUri();
        // The GET carries headers only, no body. The returned value is whatever the JSON converter
        // produced, which may be null for an empty response.
        return callUpstream(operation, () -> restTemplate
                .exchange(uri, HttpMethod.GET, buildRequest(tenant, authTypeOverride, authValueOverride), JsonNode.class)
                .getBody());
    }

    JsonNode postAnymetrics(TenantConfig tenant, String path, JsonNode body,
                             String authTypeOverride, String authValueOverride) {
        // The cast to Object selects the general overload. Without it, this call would resolve to
        // this same JsonNode method and recurse without end.
        return postAnymetrics(tenant, path, (Object) body, authTypeOverride, authValueOverride);
    }

    JsonNode postAnymetrics(TenantConfig tenant, String path, Object body,
                             String authTypeOverride, String authValueOverride) {
        return postAnymetrics("postAnymetrics(" + normalizeAnymetricsPath(path) + ")",
                tenant, path, body, authTypeOverride, authValueOverride);
    }

    JsonNode postAnymetricsForm(TenantConfig tenant, String path, MultiValueMap<String, String> formData,
                                 String authTypeOverride, String authValueOverride) {
        return postAnymetricsForm("postAnymetricsForm(" + normalizeAnymetricsPath(path) + ")",
                tenant, path, formData, authTypeOverride, authValueOverride);
    }

    JsonNode postAnymetrics(String operation, TenantConfig tenant, String path, Object body,
                             String authTypeOverride, String authValueOverride) {
        String normalizedPath = normalizeAnymetricsPath(path);
        String url = api().getBaseUrl() + normalizedPath;
        HttpHeaders headers = buildHeaders(tenant, authTypeOverride, authValueOverride);
        // The content type is set after buildHeaders, which adds only the three context headers.
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The body is wrapped as given, either a JsonNode or a Map, and serialized by the
        // template's message converters.
        HttpEntity<Object> request = new HttpEntity<>(body, headers);
        return callUpstream(operation, () ->
                restTemplate.exchange(url, HttpMethod.POST, request, JsonNode.class).getBody());
    }

    JsonNode postAnymetricsForm(String operation, TenantConfig tenant, String path,
                                 MultiValueMap<String, String> formData,
                                 String authTypeOverride, String authValueOverride) {
        String normalizedPath = normalizeAnymetricsPath(path);
        String url = api().getBaseUrl() + normalizedPath;
        HttpHeaders headers = buildHeaders(tenant, authTypeOverride, authValueOverride);
        // Sends key/value pairs form-encoded instead of as JSON.
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        // Null form data sends an empty form rather than no body.
        MultiValueMap<String, String> safeFormData = formData == null ? new LinkedMultiValueMap<>() : formData;
        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(safeFormData, headers);
        return callUpstream(operation, () ->
                restTemplate.exchange(url, HttpMethod.POST, request, JsonNode.class).getBody());
    }

    /**
     * POST to the query API.
     *
     * - Uses the query base URL instead of the api base URL
     * - Sends the same context headers as the other calls
     */
    JsonNode postSemantic(TenantConfig tenant, String path, JsonNode body,
                           String authTypeOverride, String authValueOverride) {
        return postSemantic("postSemantic(" + normalizeAnymetricsPath(path) + ")",
                tenant, path, body, authTypeOverride, authValueOverride);
    }

    /**
     * Uses the same headers and error mapping as postAnymetrics, but the base URL comes from the
     * query configuration.
     */
    JsonNode postSemantic(String operation, TenantConfig tenant, String path, JsonNode body,
                           String authTypeOverride, String authValueOverride) {
        String normalizedPath = normalizeAnymetricsPath(path);
        // query base URL, not the api base URL
        String url = queryApi().getBaseUrl() + normalizedPath;
        HttpHeaders headers = buildHeaders(tenant, authTypeOverride, authValueOverride);
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<JsonNode> request = new HttpEntity<>(body, headers);
        return callUpstream(operation, () ->
                restTemplate.exchange(url, HttpMethod.POST, request, JsonNode.class).getBody());
    }

    /** Package-private accessor used by tests that need to stub HTTP at the RestTemplate seam. */
    RestTemplate restTemplateForTesting() {
        return restTemplate;
    }

    /**
     * Each override applies independently. Overriding only the type, for example, still sends the
     * tenant's own auth value.
     */
    HttpHeaders buildHeaders(TenantConfig tenant, String authTypeOverride, String authValueOverride) {
        HttpHeaders headers = new HttpHeaders();
        // A null tenant fails here, before any request is made.
        headers.set("tenant-id",  tenant.getId());
        headers.set("auth-type",  authTypeOverride != null ? authTypeOverride : tenant.getAuthType());
        headers.set("auth-value", authValueOverride != null ? authValueOverride : tenant.getAuthValue());
        return headers;
    }

    /**
     * Builds the header-only entity used by GET requests.
     */
    HttpEntity<Void> buildRequest(TenantConfig tenant, String authTypeOverride, String authValueOverride) {
        return new HttpEntity<>(buildHeaders(tenant, authTypeOverride, authValueOverride));
    }

    /**
     * Runs the supplier and translates RestTemplate failures into domain exceptions.
     */
    <T> T callUpstream(String operation, Supplier<T> supplier) {
        // Only ResourceAccessException and HttpStatusCodeException are translated. Any other
        // runtime exception passes through unchanged.
        try {
            return supplier.get();
        } catch (ResourceAccessException e) {
            // Only the direct cause is checked, so a timeout wrapped more deeply is reported as a
            // connection failure.
            if (e.getCause() instanceof SocketTimeoutException) {
                throw new UpstreamTimeoutException(
                        "Upstream timeout on " + operation + ": " + e.getMessage(), e);
            }
            throw new UpstreamConnectionException(
                    "Upstream unreachable on " + operation + ": " + e.getMessage(), e);
        } catch (HttpStatusCodeException e) {
            // The numeric status goes in as a separate argument, and the message reads like "HTTP
            // 404 on fetchDatasetInfo: …".
            throw new UpstreamBusinessException(
                    UpstreamBusinessException.Source.UPSTREAM,
                    "HTTP " + e.getStatusCode().value() + " on " + operation + ": " + e.getMessage(),
                    e.getStatusCode().value());
        }
    }

    /** Truncates a raw body for safe inclusion in log messages. */
    static String truncateForLog(String s) {
        // Null becomes an empty string, so the log line never prints the word null.
        if (s == null) return "";
        // A 1500-character body is cut to its first 1024 characters, followed by "...(truncated)".
        return s.length() <= RAW_BODY_LOG_LIMIT
                ? s
                : s.substring(0, RAW_BODY_LOG_LIMIT) + "...(truncated)";
    }

    /** Requires a non-blank path and prefixes it with / when missing. */
    private String normalizeAnymetricsPath(String path) {
        // A null or blank path is rejected before any URL is built.
        if (path == null || path.isBlank()) {
            throw new IllegalArgumentException("AnyMetrics path required");
        }
        // "dataset/list" becomes "/dataset/list", while "/dataset/list" is kept as is.
        return path.startsWith("/") ? path : "/" + path;
    }
}
