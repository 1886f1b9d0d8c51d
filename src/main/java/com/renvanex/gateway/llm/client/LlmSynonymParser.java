/*
 * Turns model output, a JSON array of objects that may be wrapped in a markdown code fence, into
 * synonym records. It keeps only entries whose name is a key of the given map, and drops blank
 * synonyms and any synonym equal to that entity's display name. parse throws on malformed input,
 * and parseSafe turns any exception into a PARSE_ERROR result so callers never have to catch.
 */
package com.renvanex.gateway.llm.client;

import com.renvanex.gateway.synonym.model.ErrorKind;
import com.renvanex.gateway.synonym.repository.SynonymRepository;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LlmSynonymParser {

    /**
     * Exactly one side is filled: records on success, or kind and message on failure.
     */
    record ParseResult(List<SynonymRepository.SynonymRecord> records, ErrorKind kind, String message) {
        static ParseResult ok(List<SynonymRepository.SynonymRecord> records) {
            return new ParseResult(records, null, null);
        }

        static ParseResult fail(ErrorKind kind, String message) {
            return new ParseResult(null, kind, message);
        }
    }

    private static final Logger log = LoggerFactory.getLogger(LlmSynonymParser.class);
    private final ObjectMapper objectMapper = new ObjectMapper();

    List<SynonymRepository.SynonymRecord> parse(String json, Map<String, String> validEntitiesByName, String targetType)
            throws Exception {
        String stripped = json.trim();
        // Strip a surrounding markdown code fence, if present
        if (stripped.startsWith("```")) {
            // For "```json\n[...]\n```", the text from just after the first newline up to the last
            // fence is kept, giving "[...]". A fence with no newline after it is left in place,
            // and readValue then fails.
            int firstNl = stripped.indexOf('\n');
            int lastFence = stripped.lastIndexOf("```");
            if (firstNl > 0 && lastFence > firstNl) {
                stripped = stripped.substring(firstNl + 1, lastFence).trim();
            }
        }

        List<Map<String, Object>> items = objectMapper.readValue(
                stripped, new TypeReference<List<Map<String, Object>>>() {});

        List<SynonymRepository.SynonymRecord> result = new ArrayList<>();
        // Any targetType other than "METRIC", including null, reads the dimension key.
        String nameKey = "METRIC".equals(targetType) ? "metricName" : "dimName";
        for (Map<String, Object> item : items) {
            // A name value that is not a string throws ClassCastException, which parseSafe reports
            // as a parse failure.
            String name = (String) item.get(nameKey);
            if (name == null || name.isBlank()) {
                continue;
            }
            // The map goes from entity name to canonical display name. Names the caller did not
            // supply are skipped, so the model cannot add new entities.
            String canonicalDisplay = validEntitiesByName.get(name);
            if (canonicalDisplay == null) {
                log.warn("parseLlmOutput: skip unknown {} {}={}", targetType, nameKey, name);
                continue;
            }
            // A missing "synonyms" key gives an empty list, so the entry is skipped below.
            // Elements that are not strings fail with ClassCastException inside the loop.
            @SuppressWarnings("unchecked")
            List<String> rawSynonyms = item.containsKey("synonyms")
                    ? (List<String>) item.get("synonyms")
                    : List.of();

            List<String> filtered = new ArrayList<>();
            for (String synonym : rawSynonyms) {
                if (synonym == null || synonym.isBlank()) {
                    continue;
                }
                String trimmed = synonym.trim();
                // The display name is compared without regard to case after trimming, so " revenue
                // " is dropped for "Revenue". Duplicates among the other synonyms are kept.
                if (trimmed.equalsIgnoreCase(canonicalDisplay)) {
                    continue;
                }
                filtered.add(trimmed);
            }
            if (filtered.isEmpty()) {
                log.warn("parseLlmOutput: {} {}={} has no synonyms after filtering, skipping",
                        targetType, nameKey, name);
                continue;
            }
            // Synonyms are joined with commas and no spaces. For example, ["Sales", "Turnover"] is
            // stored as "Sales,Turnover". The same name appearing twice in the array gives two
            // records.
            result.add(new SynonymRepository.SynonymRecord(name, canonicalDisplay, String.join(",", filtered)));
        }
        return result;
    }

    ParseResult parseSafe(String json, Map<String, String> validEntitiesByName, String targetType) {
        try {
            return ParseResult.ok(parse(json, validEntitiesByName, targetType));
        } catch (Exception e) {
            log.warn("parseLlmOutput failed for targetType={}: {}", targetType, e.getMessage());
            // Only the exception message is kept; the stack trace is not logged or returned.
            return ParseResult.fail(ErrorKind.PARSE_ERROR, "JSON parse failed: " + e.getMessage());
        }
    }
}
