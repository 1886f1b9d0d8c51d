/*
 * Loads three prompt templates from the classpath as UTF-8 once, at construction, and fills each
 * by replacing its placeholder token with JSON from the caller. A missing or unreadable resource
 * fails construction with IllegalStateException, so a built instance always holds all three
 * templates. String.replace swaps every occurrence of the token literally, without regex.
 */
package com.renvanex.gateway.llm.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class LlmPromptTemplateProvider {

    private final String metricPromptTemplate;
    private final String dimensionPromptTemplate;
    private final String datasetSummaryPromptTemplate;

    LlmPromptTemplateProvider() {
        this.metricPromptTemplate = loadPrompt("/prompts/synonym-generation-metric.md");
        this.dimensionPromptTemplate = loadPrompt("/prompts/synonym-generation-dimension.md");
        this.datasetSummaryPromptTemplate = loadPrompt("/prompts/dataset-summary-generation.md");
    }

    String renderMetricPrompt(String metricsJson) {
        return metricPromptTemplate.replace("{{METRICS_JSON}}", metricsJson);
    }

    String renderDimensionPrompt(String dimensionsJson) {
        return dimensionPromptTemplate.replace("{{DIMENSIONS_JSON}}", dimensionsJson);
    }

    String renderDatasetSummaryPrompt(String datasetsJson) {
        return datasetSummaryPromptTemplate.replace("{{DATASETS_JSON}}", datasetsJson);
    }

    private static String loadPrompt(String path) {
        try (InputStream is = LlmPromptTemplateProvider.class.getResourceAsStream(path)) {
            // getResourceAsStream returns null, not an exception, when the path is absent, so this
            // check turns that case into a clear failure.
            if (is == null) {
                throw new IllegalStateException("Prompt template not found: " + path);
            }
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load prompt template: " + path, e);
        }
    }
}
