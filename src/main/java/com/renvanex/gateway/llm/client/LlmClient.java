/*
 * Sends synonym-generation and dataset-summary prompts to the configured LLM and turns the replies
 * into results carrying attempt counts, elapsed time and an error kind. Each public batch method
 * first checks that the LLM is configured. It then serializes its inputs to JSON, renders one
 * prompt and runs a retry loop that calls the HTTP gateway once per attempt. Replies are parsed
 * against the names sent in the batch. HTTP and network failures are classified into error kinds,
 * and only retryable kinds lead to another attempt after a backoff sleep. Metric and dimension
 * batches share one generic loop; dataset summaries use a parallel loop that returns
 * DatasetSummaryResult.
 */
package com.renvanex.gateway.llm.client;

import com.renvanex.gateway.llm.model.LlmResponse;
import com.renvanex.gateway.llm.service.LlmConfigManager;
import com.renvanex.gateway.synonym.model.BatchResult;
import com.renvanex.gateway.synonym.model.ErrorKind;
import com.renvanex.gateway.synonym.repository.SynonymRepository;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

/**
 * LLM 同义词 / 数据集摘要 — 输出模型调用客户端。
 *
 * <p>输入模型见 {@link MetricInput} / {@link DimensionInput}。</p>
 */
@Service
public class LlmClient {

    private static final Logger log = LoggerFactory.getLogger(LlmClient.class);

    private final LlmConfigManager configManager;
    private final ObjectMapper objectMapper;
    private final LlmPromptTemplateProvider promptTemplateProvider;
    private final LlmHttpGateway httpGateway;
    private final LlmSynonymParser synonymParser;
    private final LlmDatasetSummaryParser datasetSummaryParser;

    /**
     * The Spring constructor builds the prompt provider, HTTP gateway and both parsers itself. The
     * package-private constructor takes them from the caller instead.
     */
    @Autowired
    public LlmClient(LlmConfigManager configManager, ObjectMapper objectMapper) {
        this(configManager,
                objectMapper,
                new LlmPromptTemplateProvider(),
                new LlmHttpGateway(configManager, objectMapper),
                new LlmSynonymParser(),
                new LlmDatasetSummaryParser());
    }

    LlmClient(LlmConfigManager configManager,
              ObjectMapper objectMapper,
              LlmPromptTemplateProvider promptTemplateProvider,
              LlmHttpGateway httpGateway,
              LlmSynonymParser synonymParser,
              LlmDatasetSummaryParser datasetSummaryParser) {
        this.configManager = configManager;
        this.objectMapper = objectMapper;
        this.promptTemplateProvider = promptTemplateProvider;
        this.httpGateway = httpGateway;
        this.synonymParser = synonymParser;
        this.datasetSummaryParser = datasetSummaryParser;
    }

    /**
     * Delegates entirely to the gateway; no configuration check or retry is done here.
     */
    public String testConnection(String baseUrl, String apiKey, String model) {
        return httpGateway.testConnection(baseUrl, apiKey, model);
    }


    /**
     * Walks the cause chain to its deepest throwable. It stops when a cause points to itself, so a
     * directly self-referencing exception does not loop forever.
     */
    private static Throwable rootCause(Throwable t) {
        Throwable c = t;
        while (c.getCause() != null && c.getCause() != c) c = c.getCause();
        return c;
    }

    /**
 * Helper that builds chat completions url.
 *
 * @param baseUrl the base URL
 * @return the string value
 */
    static String buildChatCompletionsUrl(String baseUrl) {
        // Forwards to the gateway's static builder, so both classes produce the same URL.
        return LlmHttpGateway.buildChatCompletionsUrl(baseUrl);
    }

    /**
 * Maps an HTTP status or network failure to its error kind.
 *
 * @param t the failure
 * @return the ErrorKind value
 */
    private static ErrorKind classify(Throwable t) {
        // Status errors are classified by code: 429 gives HTTP_429, 500 and above give HTTP_5XX,
        // and any other status, such as 404, gives HTTP_4XX_NON_429.
        if (t instanceof HttpStatusCodeException hs) {
            int s = hs.getStatusCode().value();
            if (s == 429) return ErrorKind.HTTP_429;
            if (s >= 500) return ErrorKind.HTTP_5XX;
            return ErrorKind.HTTP_4XX_NON_429;
        }
        // Network errors usually arrive wrapped, for example in ResourceAccessException, so the
        // root cause decides the kind. Anything not listed becomes UNEXPECTED.
        Throwable root = rootCause(t);
        if (root instanceof SocketTimeoutException) return ErrorKind.READ_TIMEOUT;
        if (root instanceof ConnectException) return ErrorKind.CONNECT_REFUSED;
        if (root instanceof UnknownHostException) return ErrorKind.DNS_FAIL;
        return ErrorKind.UNEXPECTED;
    }

    // ========== 输入类型 ==========

    public record MetricInput(String metricName, String displayName,
                              String description, String type, String unit) {
}

    /**
     * Serialized with the ObjectMapper as is into the dimension prompt; dimName is the key the
     * parser matches replies against.
     */
    public record DimensionInput(String dimName, String displayName,
                                 String description, String dataType) {
}

    public record DatasetColumnInput(String name, String displayName, String type, String originDataType) {
}

    public record DatasetSummaryInput(String datasetName, String displayName,
                                      List<DatasetColumnInput> columns) {
}

    /**
     * Outcome of one dataset-summary batch. On success, summaries maps dataset name to summary
     * text and the error fields are null; on failure the map is empty.
     */
    public record DatasetSummaryResult(
            boolean success,
            Map<String, String> summaries,
            ErrorKind errorKind,
            String errorMessage,
            int attempts,
            long totalCostMs,
            boolean truncated) {

        public static DatasetSummaryResult success(Map<String, String> summaries,
                                                  int attempts,
                                                  long totalCostMs,
                                                  boolean truncated) {
            return new DatasetSummaryResult(true, summaries, null, null, attempts, totalCostMs, truncated);
        }

        public static DatasetSummaryResult failure(ErrorKind kind, String message,
                                                  int attempts, long totalCostMs,
                                                  boolean truncated) {
            return new DatasetSummaryResult(false, Map.of(), kind, message, attempts, totalCostMs, truncated);
        }
    }

    // ========== 批量接口 ==========

    /** 调 LLM 为一批 metric 生成同义词记录。 */
    public BatchResult callBatchForMetrics(List<MetricInput> batch, int maxRetries, long baseBackoffMs) {
        // Returns at once with zero attempts and zero cost; no prompt is built and nothing is
        // sent.
        if (!configManager.isConfigured()) {
            return BatchResult.failure(ErrorKind.CONFIG_ERROR, "LLM not configured", 0, 0);
        }
        // "METRIC" is passed through to the synonym parser as the target type of the records.
        return callBatchInternal(batch,
                "METRIC",
                promptTemplateProvider::renderMetricPrompt,
                this::serializeMetricInputs,
                this::validEntitiesFromMetrics,
                maxRetries, baseBackoffMs);
    }

    /** 调 LLM 为一批 dimension 生成同义词记录。 */
    public BatchResult callBatchForDimensions(List<DimensionInput> batch, int maxRetries, long baseBackoffMs) {
        if (!configManager.isConfigured()) {
            return BatchResult.failure(ErrorKind.CONFIG_ERROR, "LLM not configured", 0, 0);
        }
        // Same flow as metrics, with the dimension renderer, serializer and name index, and
        // "DIMENSION" as the target type.
        return callBatchInternal(batch,
                "DIMENSION",
                promptTemplateProvider::renderDimensionPrompt,
                this::serializeDimensionInputs,
                this::validEntitiesFromDims,
                maxRetries, baseBackoffMs);
    }

    /** 调 LLM 为数据集批量生成摘要。 */
    public DatasetSummaryResult callBatchForDatasetSummaries(List<DatasetSummaryInput> batch,
                                                             int maxRetries,
                                                             long baseBackoffMs) {
        if (!configManager.isConfigured()) {
            return DatasetSummaryResult.failure(ErrorKind.CONFIG_ERROR, "LLM not configured", 0, 0, false);
        }
        // Only non-blank names are kept, deduplicated in input order. The parser drops any reply
        // entry whose name is not in this set.
        Set<String> validDatasetNames = batch.stream()
                .map(DatasetSummaryInput::datasetName)
                .filter(name -> name != null && !name.isBlank())
                .collect(Collectors.toCollection(LinkedHashSet::new));

        String prompt;
        try {
            // The prompt is built once and reused for every attempt. A failure here is not retried
            // and is reported with zero attempts.
            String serializedInput = serializeDatasetSummaryInputs(batch);
            prompt = promptTemplateProvider.renderDatasetSummaryPrompt(serializedInput);
        } catch (Exception e) {
            return DatasetSummaryResult.failure(ErrorKind.UNEXPECTED,
                    "Prompt build failed: " + e.getMessage(), 0, 0, false);
        }

        int attempts = 0;
        long totalCost = 0;
        ErrorKind lastKind = null;
        Throwable lastErr = null;

        // maxRetries counts extra attempts, so maxRetries = 2 allows up to 3 calls. A negative
        // value skips the loop entirely.
        for (int i = 0; i <= maxRetries; i++) {
            attempts++;
            long t0 = System.currentTimeMillis();
            try {
                LlmResponse response = callLlmApiOnce(prompt);
                long cost = System.currentTimeMillis() - t0;
                totalCost += cost;
                // The truncation flag from a received response is carried into every result
                // returned from this branch.
                boolean truncated = response.isTruncated();

                // An empty body, a parse error or zero summaries return straight from inside the
                // try, so none of them is retried.
                if (response.isEmpty()) {
                    return DatasetSummaryResult.failure(ErrorKind.EMPTY_RESPONSE, "Empty response body",
                            attempts, totalCost, truncated);
                }

                LlmDatasetSummaryParser.ParseResult parsed = datasetSummaryParser.parseSafe(response.content(), validDatasetNames);
                if (parsed.kind() != null) {
                    return DatasetSummaryResult.failure(ErrorKind.PARSE_ERROR, parsed.message(),
                            attempts, totalCost, truncated);
                }
                if (parsed.summaries().isEmpty()) {
                    return DatasetSummaryResult.failure(ErrorKind.PARSE_EMPTY, "No dataset summaries parsed",
                            attempts, totalCost, truncated);
                }
                return DatasetSummaryResult.success(parsed.summaries(), attempts, totalCost, truncated);

            } catch (HttpStatusCodeException | ResourceAccessException e) {
                // Time spent on failed attempts is added to totalCost as well.
                totalCost += System.currentTimeMillis() - t0;
                lastKind = classify(e);
                lastErr = e;
            } catch (Exception e) {
                totalCost += System.currentTimeMillis() - t0;
                lastKind = ErrorKind.UNEXPECTED;
                lastErr = e;
            }

            // A non-retryable kind or the final attempt ends the batch with the latest error
            // message. truncated is false here because no response was received.
            if (!lastKind.isRetryable() || i == maxRetries) {
                return DatasetSummaryResult.failure(lastKind, lastErr.getMessage(), attempts, totalCost, false);
            }
            // Backoff is baseBackoffMs before the second attempt and twice that before each later
            // one, without growing further. For example, base 500 sleeps 500, then 1000, then
            // 1000.
            long sleep = i == 0 ? baseBackoffMs : baseBackoffMs * 2;
            log.info("Retry dataset-summary batch attempt={}, kind={}, sleepMs={}", attempts, lastKind, sleep);
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag so callers can still see it, then fails the batch
                // instead of retrying.
                Thread.currentThread().interrupt();
                return DatasetSummaryResult.failure(ErrorKind.UNEXPECTED, "Interrupted", attempts, totalCost, false);
            }
        }

        // Reached only when maxRetries is negative, because with i == maxRetries each iteration
        // returns.
        return DatasetSummaryResult.failure(ErrorKind.UNEXPECTED, "loop exited", attempts, totalCost, false);
    }

    /**
     * Generic retry loop for synonym batches. validIdx maps each entity name to its display name,
     * and the parser uses that map to accept records.
     */
    private <T> BatchResult callBatchInternal(List<T> batch, String targetType,
                                              Function<String, String> renderPrompt,
                                              Function<List<T>, String> serialize,
                                              Function<List<T>, Map<String, String>> validIdx,
                                              int maxRetries, long baseBackoffMs) {
        Map<String, String> validEntitiesByName = validIdx.apply(batch);

        String prompt;
        try {
            String serializedInput = serialize.apply(batch);
            prompt = renderPrompt.apply(serializedInput);
        } catch (Exception e) {
            // Serialization or rendering failures are reported with zero attempts and zero cost.
            return BatchResult.failure(ErrorKind.UNEXPECTED, "Prompt build failed: " + e.getMessage(), 0, 0);
        }

        int attempts = 0;
        long totalCost = 0;
        ErrorKind lastKind = null;
        Throwable lastErr = null;

        for (int i = 0; i <= maxRetries; i++) {
            attempts++;
            long t0 = System.currentTimeMillis();
            try {
                LlmResponse response = callLlmApiOnce(prompt);
                long cost = System.currentTimeMillis() - t0;
                totalCost += cost;
                boolean truncated = response.isTruncated();

                if (response.isEmpty()) {
                    return BatchResult.failure(ErrorKind.EMPTY_RESPONSE, "Empty response body", attempts, totalCost, truncated);
                }

                // The parser receives the name index and targetType, so only records for entities
                // in this batch come back.
                LlmSynonymParser.ParseResult parsed = synonymParser.parseSafe(response.content(), validEntitiesByName, targetType);
                if (parsed.kind() != null) {
                    return BatchResult.failure(ErrorKind.PARSE_ERROR, parsed.message(), attempts, totalCost, truncated);
                }
                List<SynonymRepository.SynonymRecord> records = parsed.records();
                if (records.isEmpty()) {
                    return BatchResult.failure(ErrorKind.PARSE_EMPTY, "No records parsed", attempts, totalCost, truncated);
                }
                return BatchResult.success(records, attempts, totalCost, truncated);

            } catch (HttpStatusCodeException | ResourceAccessException e) {
                totalCost += System.currentTimeMillis() - t0;
                lastKind = classify(e);
                lastErr = e;
            } catch (Exception e) {
                totalCost += System.currentTimeMillis() - t0;
                lastKind = ErrorKind.UNEXPECTED;
                lastErr = e;
            }

            if (!lastKind.isRetryable() || i == maxRetries) {
                return BatchResult.failure(lastKind, lastErr.getMessage(), attempts, totalCost);
            }
            // Same capped backoff as the dataset-summary loop: base, then twice base for each
            // later attempt.
            long sleep = i == 0 ? baseBackoffMs : baseBackoffMs * 2;
            log.info("Retry batch attempt={}, kind={}, sleepMs={}", attempts, lastKind, sleep);
            try { Thread.sleep(sleep); } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return BatchResult.failure(ErrorKind.UNEXPECTED, "Interrupted", attempts, totalCost);
            }
        }

        // As in the dataset-summary loop, reached only when maxRetries is negative.
        return BatchResult.failure(ErrorKind.UNEXPECTED, "loop exited", attempts, totalCost);
    }

    /**
     * Wraps Jackson's checked exception as unchecked so the method fits a Function.
     * callBatchInternal's catch turns it into an UNEXPECTED "Prompt build failed" result.
     */
    private String serializeMetricInputs(List<MetricInput> batch) {
        try {
            return objectMapper.writeValueAsString(batch);
        } catch (Exception e) {
            throw new RuntimeException("Metric serialization failed", e);
        }
    }

    private String serializeDimensionInputs(List<DimensionInput> batch) {
        try {
            return objectMapper.writeValueAsString(batch);
        } catch (Exception e) {
            throw new RuntimeException("Dimension serialization failed", e);
        }
    }

    /**
     * A wrapped failure here is caught by callBatchForDatasetSummaries and reported as UNEXPECTED
     * with zero attempts.
     */
    private String serializeDatasetSummaryInputs(List<DatasetSummaryInput> batch) {
        try {
            return objectMapper.writeValueAsString(batch);
        } catch (Exception e) {
            throw new RuntimeException("Dataset serialization failed", e);
        }
    }

    /**
     * Maps each metric name to its display name, falling back to the name when the display name is
     * null or blank. For example, name "gmv" with display " " gives "gmv" → "gmv". Null entries
     * and null names are skipped. A repeated name keeps its first position but takes the last
     * display name.
     */
    private Map<String, String> validEntitiesFromMetrics(List<MetricInput> batch) {
        Map<String, String> map = new LinkedHashMap<>();
        for (MetricInput m : batch) {
            if (m != null && m.metricName() != null) {
                String display = (m.displayName() == null || m.displayName().isBlank())
                        ? m.metricName() : m.displayName();
                map.put(m.metricName(), display);
            }
        }
        return map;
    }

    /**
     * Applies the same rules to dimensions: blank display names fall back to dimName, null entries
     * and null names are skipped, and a repeated name keeps the last display name.
     */
    private Map<String, String> validEntitiesFromDims(List<DimensionInput> batch) {
        Map<String, String> map = new LinkedHashMap<>();
        for (DimensionInput d : batch) {
            if (d != null && d.dimName() != null) {
                String display = (d.displayName() == null || d.displayName().isBlank())
                        ? d.dimName() : d.displayName();
                map.put(d.dimName(), display);
            }
        }
        return map;
    }

    /**
     * Every attempt in both retry loops goes through this one protected method, so a subclass can
     * replace the HTTP call.
     */
    protected LlmResponse callLlmApiOnce(String prompt) {
        return httpGateway.callOnce(prompt);
    }

}
