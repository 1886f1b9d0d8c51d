package com.renvanex.gateway.metric.formatter;

import com.renvanex.gateway.shared.exception.UpstreamBusinessException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless formatter responsible for converting query data responses (JsonNode)
 * into CSV strings:
 *
 * <ul>
 *   <li>If {@code body.success == false} -> throws {@link UpstreamBusinessException}</li>
 *   <li>{@code body.data.table} carries the result set</li>
 *   <li>{@code body.data.table.columns} is an object keyed by column {@code name};
 *       each value is an array of {@code {"value": ...}}</li>
 *   <li>{@code body.data.metas} lists the columns. If it is missing or empty, the result
 *       is an empty string. CSV headers use each meta's displayName, falling back to its
 *       {@code name}.</li>
 *   <li>{@code value} null -> string {@code "N/A"}</li>
 * </ul>
 */
public class MetricDataFormatter {

    private static final Logger log = LoggerFactory.getLogger(MetricDataFormatter.class);

    private static final String NULL_VALUE = "N/A";
    private static final int RAW_BODY_LOG_LIMIT = 1024;

    private MetricDataFormatter() {
        // utility class, no instances
    }

    public static String toCsv(JsonNode semanticResponse) {
        if (semanticResponse == null) {
            throw new UpstreamBusinessException(
                    UpstreamBusinessException.Source.SEMANTIC, "Empty response from upstream");
        }

        // A missing success field is treated as failure.
        boolean success = semanticResponse.path("success").asBoolean(false);
        if (!success) {
            String msg = semanticResponse.path("message").asText("unknown");
            // The raw body is logged, truncated, for debugging.
            log.warn("Semantic upstream success=false; message='{}'; raw={}",
                    msg, truncate(semanticResponse.toString()));
            throw new UpstreamBusinessException(UpstreamBusinessException.Source.SEMANTIC, msg);
        }

        JsonNode data = semanticResponse.path("data");
        JsonNode table = data.path("table");
        JsonNode columns = table.path("columns");
        // Only absent nodes are rejected. A columns value that is present but not an object yields
        // N/A cells.
        if (data.isMissingNode() || table.isMissingNode() || columns.isMissingNode()) {
            throw new UpstreamBusinessException(
                    UpstreamBusinessException.Source.SEMANTIC,
                    "Malformed response: missing data/table/columns");
        }

        JsonNode metas = data.path("metas");
        // With no metas the result is empty, even when columns hold data.
        if (!metas.isArray() || metas.isEmpty()) {
            return "";
        }

        // Headers: value = metas[i].displayName (fall back to name if missing)
        // Values: columns[metas[i].name][row].value
        List<String> headerNames = new ArrayList<>();
        List<String> columnKeys = new ArrayList<>();
        for (JsonNode meta : metas) {
            // A missing or null displayName falls back to name. If both are absent the header is
            // empty, but the column is still emitted.
            String displayName = meta.path("displayName").asText(null);
            String name = meta.path("name").asText(null);
            String header = displayName != null ? displayName : name;
            headerNames.add(header == null ? "" : header);
            // A null name is kept so positions stay aligned with headerNames; that column prints
            // N/A in every row.
            columnKeys.add(name);
        }

        // Compute maximum row count (not assume every column has the same length)
        int maxRows = 0;
        List<JsonNode> columnArrays = new ArrayList<>();
        for (String key : columnKeys) {
            JsonNode colArray = key != null ? columns.path(key) : null;
            columnArrays.add(colArray);
            if (colArray != null && colArray.isArray()) {
                maxRows = Math.max(maxRows, colArray.size());
            }
        }

        StringBuilder sb = new StringBuilder();

        // Header row
        for (int i = 0; i < headerNames.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(escapeCsv(headerNames.get(i)));
        }

        // Row by row
        for (int row = 0; row < maxRows; row++) {
            // The newline goes before each row, so there is no trailing newline, and zero rows
            // yields the header line alone.
            sb.append('\n');
            for (int col = 0; col < columnArrays.size(); col++) {
                if (col > 0) {
                    sb.append(',');
                }
                JsonNode colArray = columnArrays.get(col);
                if (colArray == null || !colArray.isArray() || row >= colArray.size()) {
                    sb.append(NULL_VALUE);
                    continue;
                }
                JsonNode cell = colArray.get(row);
                JsonNode valueNode = cell.path("value");
                if (valueNode.isMissingNode() || valueNode.isNull()) {
                    sb.append(NULL_VALUE);
                } else {
                    sb.append(escapeCsv(valueNode.asText()));
                }
            }
        }

        return sb.toString();
    }

    /** CSV escaping: wrap in quotes if the value contains commas, double quotes, or newlines */
    public static String escapeCsv(String value) {
        // Null becomes "N/A", the same text as a missing cell.
        if (value == null) {
            return NULL_VALUE;
        }
        // Embedded quotes are doubled, e.g. a"b becomes "a""b".
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    private static String truncate(String s) {
        if (s == null) {
            return "";
        }
        // For example, a 1500-character body is logged as its first 1024 characters plus the
        // marker.
        return s.length() <= RAW_BODY_LOG_LIMIT
                ? s
                : s.substring(0, RAW_BODY_LOG_LIMIT) + "...(truncated)";
    }
}
