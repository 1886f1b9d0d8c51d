/*
 * Turns the LLM's reply text into a map from dataset name to summary, keeping only names that were
 * in the request. parse strips a surrounding Markdown code fence, reads the text as a JSON array
 * of objects and keeps trimmed datasetName and summary pairs. parseSafe wraps parse so any failure
 * becomes a PARSE_ERROR result instead of an exception.
 */
package com.renvanex.gateway.llm.client;

import com.renvanex.gateway.synonym.model.ErrorKind;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LlmDatasetSummaryParser {

    /**
     * A null kind means success; on failure the summaries map is empty.
     */
    record ParseResult(Map<String, String> summaries, ErrorKind kind, String message) {
        static ParseResult ok(Map<String, String> summaries) {
            return new ParseResult(summaries, null, null);
        }

        static ParseResult fail(ErrorKind kind, String message) {
            return new ParseResult(Map.of(), kind, message);
        }
    }

    private static final Logger log = LoggerFactory.getLogger(LlmDatasetSummaryParser.class);

    private final ObjectMapper objectMapper = new ObjectMapper();

    Map<String, String> parse(String json, Set<String> validDatasetNames) throws Exception {
        String stripped = json.trim();
        // Drops the first line, such as "```json", and everything from the last "```". For
        // example, "```json\n[...]\n```" becomes "[...]". Without a newline, or without a closing
        // fence after it, the text is left as is and reading it will fail.
        if (stripped.startsWith("```")) {
            int firstNl = stripped.indexOf('\n');
            int lastFence = stripped.lastIndexOf("```");
            if (firstNl > 0 && lastFence > firstNl) {
                stripped = stripped.substring(firstNl + 1, lastFence).trim();
            }
        }

        // Anything other than a top-level array of objects throws here, and parseSafe reports that
        // as PARSE_ERROR.
        List<Map<String, Object>> items = objectMapper.readValue(
                stripped, new TypeReference<List<Map<String, Object>>>() {});

        Map<String, String> out = new LinkedHashMap<>();
        for (Map<String, Object> item : items) {
            // A missing or non-string value counts as empty, so that item is skipped.
            String datasetName = item.get("datasetName") instanceof String s ? s.trim() : "";
            String summary = item.get("summary") instanceof String s ? s.trim() : "";
            if (datasetName.isEmpty() || summary.isEmpty()) {
                continue;
            }
            if (!validDatasetNames.contains(datasetName)) {
                log.warn("parseDatasetSummaries: skip unknown datasetName={}", datasetName);
                continue;
            }
            // If a name appears twice, the later summary overwrites the earlier one.
            out.put(datasetName, summary);
        }
        return out;
    }

    /**
     * A null reply throws at trim() inside parse and also ends up as a PARSE_ERROR result here.
     */
    ParseResult parseSafe(String json, Set<String> validDatasetNames) {
        try {
            return ParseResult.ok(parse(json, validDatasetNames));
        } catch (Exception e) {
            log.warn("parseDatasetSummaries failed: {}", e.getMessage());
            return ParseResult.fail(ErrorKind.PARSE_ERROR, "JSON parse failed: " + e.getMessage());
        }
    }
}
