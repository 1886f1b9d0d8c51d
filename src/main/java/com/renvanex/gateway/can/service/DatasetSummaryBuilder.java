/*
 * Turns raw dataset descriptions into cache entries, each with a display name, a summary and
 * normalized search text. Summaries are requested from LlmClient in batches of sources. Any
 * dataset whose batch fails, or whose summary comes back blank, gets a summary assembled locally
 * from its display name and columns. The finished entries are sorted by name and returned as an
 * unmodifiable list.
 */
package com.renvanex.gateway.can.service;

import com.renvanex.gateway.llm.client.LlmClient;
import com.renvanex.gateway.search.SearchText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class DatasetSummaryBuilder {

    /**
     * Retry count and base backoff are passed to the client on each batch call; this class does no
     * retrying itself.
     */
    private static final int MAX_RETRIES = 2;
    private static final long BASE_BACKOFF_MS = 300L;
    /**
     * Sources per LLM call, e.g. 45 sources make calls over [0,20), [20,40) and [40,45).
     */
    private static final int LLM_BATCH_SIZE = 20;

    private final LlmClient llmClient;

    public DatasetSummaryBuilder(LlmClient llmClient) {
        this.llmClient = llmClient;
    }

    List<DatasetCacheService.DatasetEntry> build(List<DatasetSource> sources) {
        if (sources.isEmpty()) {
            return List.of();
        }
        Map<String, String> llmSummaries = loadLlmSummaries(sources);
        List<DatasetCacheService.DatasetEntry> out = new java.util.ArrayList<>(sources.size());
        for (DatasetSource source : sources) {
            // Blank or null display names fall back to the dataset name; firstNonBlank trims a
            // non-blank value.
            String displayName = firstNonBlank(source.displayName(), source.name());
            String fallbackSummary = buildFallbackSummary(source, displayName);
            // An LLM summary is used only when it is non-blank; a dataset absent from the result
            // map uses the fallback.
            String summary = firstNonBlank(llmSummaries.get(source.name()), fallbackSummary);
            out.add(new DatasetCacheService.DatasetEntry(
                    source.name(), displayName, summary, buildSearchText(source, summary)));
        }
        out.sort(Comparator.comparing(DatasetCacheService.DatasetEntry::name));
        // The copy makes the returned list unmodifiable after sorting by name.
        return List.copyOf(out);
    }

    private Map<String, String> loadLlmSummaries(List<DatasetSource> sources) {
        Map<String, String> summaries = new LinkedHashMap<>();
        for (int start = 0; start < sources.size(); start += LLM_BATCH_SIZE) {
            int end = Math.min(sources.size(), start + LLM_BATCH_SIZE);
            LlmClient.DatasetSummaryResult result =
                    llmClient.callBatchForDatasetSummaries(
                            toSummaryInputs(sources.subList(start, end)), MAX_RETRIES, BASE_BACKOFF_MS);
            // An unsuccessful batch adds nothing, which leaves its datasets on fallback summaries;
            // later batches still run.
            if (result.success()) {
                // Keys are dataset names, so a later batch with a repeated name overwrites the
                // earlier summary.
                summaries.putAll(result.summaries());
            }
        }
        return summaries;
    }

    private List<LlmClient.DatasetSummaryInput> toSummaryInputs(List<DatasetSource> sources) {
        List<LlmClient.DatasetSummaryInput> inputs = new java.util.ArrayList<>(sources.size());
        for (DatasetSource source : sources) {
            List<LlmClient.DatasetColumnInput> columns = new java.util.ArrayList<>(source.columns().size());
            for (DatasetColumn column : source.columns()) {
                columns.add(new LlmClient.DatasetColumnInput(
                        column.name(),
                        column.displayName(),
                        column.type(),
                        column.originDataType()));
            }
            inputs.add(new LlmClient.DatasetSummaryInput(
                    source.name(), source.displayName(), columns));
        }
        return inputs;
    }

    private String buildFallbackSummary(DatasetSource source, String displayName) {
        if (source.columns().isEmpty()) {
            // Example: display name Orders with no columns yields "Orders。字段：无可用字段信息。".
            return displayName + "。字段：无可用字段信息。";
        }
        List<String> renderedColumns = new java.util.ArrayList<>(source.columns().size());
        for (DatasetColumn column : source.columns()) {
            renderedColumns.add(renderColumn(column));
        }
        // Columns are joined with a full-width semicolon, e.g.
        // "Orders。字段：金额(amt,NUMBER,decimal)；id(INT,bigint)。".
        return displayName + "。字段：" + String.join("；", renderedColumns) + "。";
    }

    private String renderColumn(DatasetColumn column) {
        String name = firstNonBlank(column.name(), "");
        String displayName = firstNonBlank(column.displayName(), name);
        String type = firstNonBlank(column.type(), "UNKNOWN");
        String originDataType = firstNonBlank(column.originDataType(), "UNKNOWN");
        // When the display name is blank or equals the name, the name is shown once, as in
        // "id(INT,bigint)"; otherwise the result looks like "金额(amt,NUMBER,decimal)". Missing
        // types show as UNKNOWN.
        if (displayName.equals(name)) {
            return name + "(" + type + "," + originDataType + ")";
        }
        return displayName + "(" + name + "," + type + "," + originDataType + ")";
    }

    private String buildSearchText(DatasetSource source, String summary) {
        List<String> parts = new java.util.ArrayList<>();
        parts.add(source.name());
        // Uses the raw display name, not the fallback chosen in build; a blank value is skipped
        // below.
        parts.add(source.displayName());
        parts.add(summary);
        for (DatasetColumn column : source.columns()) {
            parts.add(column.name());
            parts.add(column.displayName());
            parts.add(column.type());
            parts.add(column.originDataType());
        }
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Null and blank parts, and parts that normalize to empty, are skipped so no doubled
            // spaces appear.
            if (part == null || part.isBlank()) {
                continue;
            }
            String norm = com.renvanex.gateway.search.SearchText.normalize(part);
            if (norm.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(norm);
        }
        return sb.toString();
    }

    private String firstNonBlank(String value, String fallback) {
        // Only the value is trimmed; the fallback is returned as given.
        return value != null && !value.isBlank() ? value.trim() : fallback;
    }

    /**
     * Input to build: one dataset's name, display name and column descriptions.
     */
    record DatasetSource(String name, String displayName, List<DatasetColumn> columns) {
    }

    record DatasetColumn(String name, String displayName, String type, String originDataType) {
    }
}
