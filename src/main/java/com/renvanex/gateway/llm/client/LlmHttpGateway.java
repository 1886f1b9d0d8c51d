/*
 * Sends chat-completions style JSON requests over HTTP and turns the replies into plain results.
 * testConnection uses the base URL, key and model it is given, sends a fixed short prompt, and
 * reports every outcome as a string: null means success, and any other value is a readable error.
 * callOnce reads its base URL, key, model, token limit and timeout from the config manager at each
 * call. It returns the first choice's content and finish reason, and throws RuntimeException on
 * serialization, status or parse failures. Both methods build a new RestTemplate for every call
 * through buildRestTemplate, so no HTTP client is kept between requests.
 */
package com.renvanex.gateway.llm.client;

import com.renvanex.gateway.llm.model.LlmResponse;
import com.renvanex.gateway.llm.service.LlmConfigManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

class LlmHttpGateway {

    private static final Logger log = LoggerFactory.getLogger(LlmHttpGateway.class);

    private final LlmConfigManager configManager;
    private final ObjectMapper objectMapper;

    LlmHttpGateway(LlmConfigManager configManager, ObjectMapper objectMapper) {
        this.configManager = configManager;
        this.objectMapper = objectMapper;
    }

    String testConnection(String baseUrl, String apiKey, String model) {
        String url = buildChatCompletionsUrl(baseUrl);
        long t0 = System.currentTimeMillis();
        // Only the key's length is logged, so the secret never reaches the logs; a null key is
        // logged as length 0.
        log.info("LLM test connection start: url={}, model={}, apiKeyLen={}",
                url, model, apiKey == null ? 0 : apiKey.length());

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("Authorization", "Bearer " + apiKey);

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", model);
        body.put("messages", List.of(Map.of("role", "user", "content", "Hi")));
        // A 5-token limit keeps the probe cheap; the content of the reply is never read.
        body.put("max_tokens", 5);

        try {
            String jsonBody = objectMapper.writeValueAsString(body);
            HttpEntity<String> request = new HttpEntity<>(jsonBody, headers);
            // The read timeout is capped at 15 seconds so the probe stays quick. For example, a
            // configured 60 gives 15, and a configured 0 gives 0, which buildRestTemplate raises
            // to 1 second.
            RestTemplate restTemplate = buildRestTemplate(Math.min(15, configManager.getRequestTimeoutSeconds()));
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, request, String.class);
            long cost = System.currentTimeMillis() - t0;
            if (response.getStatusCode().is2xxSuccessful()) {
                log.info("LLM test connection ok: url={}, model={}, status={}, cost={}ms",
                        url, model, response.getStatusCode(), cost);
                // Null is the success signal callers check for; every failure path below returns a
                // non-null message.
                return null;
            }
            log.warn("LLM test connection non-2xx: url={}, status={}, cost={}ms",
                    url, response.getStatusCode(), cost);
            return "API returned status " + response.getStatusCode();
        } catch (HttpStatusCodeException e) {
            long cost = System.currentTimeMillis() - t0;
            String errBody = e.getResponseBodyAsString();
            log.warn("LLM test connection http error: url={}, status={}, cost={}ms, body={}",
                    url, e.getStatusCode(), cost, truncate(errBody, 500), e);
            // The body in the returned message is cut to 200 characters plus "...", while the log
            // keeps up to 500.
            return "HTTP " + e.getStatusCode().value() + ": " + truncate(errBody, 200);
        } catch (ResourceAccessException e) {
            long cost = System.currentTimeMillis() - t0;
            // RestTemplate wraps I/O failures in ResourceAccessException, so the message is chosen
            // by the innermost cause (timeout, refused connection, unknown host), not by the
            // wrapper.
            Throwable root = rootCause(e);
            log.warn("LLM test connection network error: url={}, cost={}ms, type={}, msg={}",
                    url, cost, root.getClass().getSimpleName(), root.getMessage(), e);
            if (root instanceof SocketTimeoutException) {
                return "读取超时（" + cost + "ms）";
            }
            if (root instanceof ConnectException) {
                return "连接被拒绝: " + root.getMessage();
            }
            if (root instanceof UnknownHostException) {
                return "DNS 解析失败: " + root.getMessage();
            }
            return "网络错误: " + root.getMessage();
        } catch (Exception e) {
            long cost = System.currentTimeMillis() - t0;
            log.warn("LLM test connection unexpected error: url={}, cost={}ms", url, cost, e);
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    LlmResponse callOnce(String prompt) {
        String url = buildChatCompletionsUrl(configManager.getBaseUrl());
        String apiKey = configManager.getApiKey();
        String model = configManager.getModel();
        int maxTokens = configManager.getMaxTokens();
        int timeoutSec = configManager.getRequestTimeoutSeconds();

        long t0 = System.currentTimeMillis();
        log.info("Calling LLM API: url={}, model={}, maxTokens={}, timeoutSec={}",
                url, model, maxTokens, timeoutSec);

        RestTemplate restTemplate = buildRestTemplate(timeoutSec);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("Authorization", "Bearer " + apiKey);

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", model);
        body.put("messages", List.of(Map.of("role", "user", "content", prompt)));
        body.put("max_tokens", maxTokens);
        // The temperature is fixed at 0.3 for every call and is not read from configuration.
        body.put("temperature", 0.3);

        String jsonBody;
        try {
            jsonBody = objectMapper.writeValueAsString(body);
        } catch (Exception e) {
            throw new RuntimeException("Serialization failed", e);
        }

        HttpEntity<String> request = new HttpEntity<>(jsonBody, headers);
        // With RestTemplate's default error handler, 4xx and 5xx replies throw
        // HttpStatusCodeException here and reach the caller unchanged, so the check below only
        // catches other non-2xx codes.
        ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, request, String.class);

        long cost = System.currentTimeMillis() - t0;
        if (!response.getStatusCode().is2xxSuccessful()) {
            throw new RuntimeException("LLM API returned status " + response.getStatusCode());
        }

        String responseBody = response.getBody();
        if (responseBody == null || responseBody.isBlank()) {
            log.warn("LLM response body is null/blank: url={}, model={}, cost={}ms",
                    url, model, cost);
            // An empty or blank body is not an error; it yields empty content with finish reason
            // "unknown".
            return new LlmResponse("", "unknown");
        }

        try {
            JsonNode root = objectMapper.readTree(responseBody);
            JsonNode choices = root.path("choices");
            if (choices.isArray() && !choices.isEmpty()) {
                // Only the first choice is read. A missing or null content field becomes "", and a
                // missing finish_reason becomes "unknown".
                String content = choices.get(0).path("message").path("content").asText("");
                String finishReason = choices.get(0).path("finish_reason").asText("unknown");
                if (content.isBlank()) {
                    log.warn("LLM returned empty content: url={}, model={}, finishReason={}, cost={}ms",
                            url, model, finishReason, cost);
                } else {
                    log.info("LLM API call successful: url={}, model={}, responseLength={}, finishReason={}, cost={}ms",
                            url, model, content.length(), finishReason, cost);
                }
                return new LlmResponse(content, finishReason);
            }
            log.warn("LLM response has no choices: url={}, model={}, cost={}ms, body={}",
                    url, model, cost, truncate(responseBody, 500));
            // A body with no "choices" array, or an empty one, gives the same empty result as a
            // blank body instead of throwing.
            return new LlmResponse("", "unknown");
        } catch (Exception e) {
            throw new RuntimeException("Parse response failed", e);
        }
    }

    static String buildChatCompletionsUrl(String baseUrl) {
        String url = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        return url + "/chat/completions";
    }

    RestTemplate buildRestTemplate(int readTimeoutSeconds) {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(5000);
        // Seconds are turned into milliseconds, with a floor of 1 second. For example, 30 gives
        // 30000 ms, and 0 or a negative value gives 1000 ms. The connect timeout is fixed at 5
        // seconds.
        factory.setReadTimeout(Math.max(1, readTimeoutSeconds) * 1000);
        return new RestTemplate(factory);
    }

    private static String truncate(String s, int max) {
        if (s == null) {
            return "";
        }
        // Null gives an empty string. Longer strings keep the first max characters and gain "...",
        // so the result can be max+3 long.
        return s.length() <= max ? s : s.substring(0, max) + "...";
    }

    private static Throwable rootCause(Throwable e) {
        Throwable cur = e;
        // The walk stops at an exception that names itself as its cause, so that case does not
        // loop forever.
        while (cur.getCause() != null && cur.getCause() != cur) {
            cur = cur.getCause();
        }
        return cur;
    }
}
