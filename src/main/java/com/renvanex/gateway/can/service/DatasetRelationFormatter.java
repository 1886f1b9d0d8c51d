/*
 * Derives related-dataset information from a dataset's relation arrays: relations holds outgoing
 * edges named by dstDatasetName, and relationFroms holds incoming edges named by srcDatasetName.
 * One path gathers the distinct related names so a caller can resolve their physical tables in one
 * lookup. The other writes one CSV row per edge, with the join condition rebuilt from that edge's
 * relationConditions. Column references are read first from JSON text in the AST fields, parsed
 * with a shared static ObjectMapper, and then from the raw expression text.
 */
package com.renvanex.gateway.can.service;

import com.renvanex.gateway.metric.formatter.MetricDataFormatter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DatasetRelationFormatter {

    private static final ObjectMapper AST_MAPPER = new ObjectMapper();
    /**
     * Captures the last quoted segment of an expression ending in /'Field'] with optional trailing
     * spaces; for "x/'amount']" group 1 is amount.
     */
    private static final Pattern EXPR_COL_PATTERN = Pattern.compile("/'([^']+)'\\]\\s*$");

    /**
     * Names keep first-seen order, outgoing before incoming, with blanks and duplicates dropped.
     */
    List<String> collectRelatedDatasetNames(JsonNode data) {
        List<String> names = new ArrayList<>();
        collectFromRelations(names, data.path("relations"), true);
        collectFromRelations(names, data.path("relationFroms"), false);
        return names;
    }

    /**
     * Append one CSV row per relation edge. {@code direction} is "OUT" when walking
     * {@code relations} (this dataset joins onto {@code dstDatasetName}), "IN" when walking
     * {@code relationFroms} (this dataset is joined by {@code srcDatasetName}).
     */
    void appendRelationRows(StringBuilder sb,
                            JsonNode relations,
                            String direction,
                            Map<String, String> physicalTables) {
        if (!relations.isArray()) {
            return;
        }
        // Any direction other than "OUT" is treated as incoming, though the given label is still
        // written verbatim.
        boolean isOut = "OUT".equals(direction);
        for (JsonNode relation : relations) {
            String type = relation.path("type").asText("");
            String otherDataset = isOut
                    ? relation.path("dstDatasetName").asText("")
                    : relation.path("srcDatasetName").asText("");
            String joinOn = buildJoinOn(relation);
            sb.append(direction).append(',');
            sb.append(MetricDataFormatter.escapeCsv(type)).append(',');
            sb.append(MetricDataFormatter.escapeCsv(otherDataset)).append(',');
            sb.append(MetricDataFormatter.escapeCsv(physicalTables.getOrDefault(otherDataset, "")))
              .append(',');
            sb.append(MetricDataFormatter.escapeCsv(joinOn));
            sb.append('\n');
        }
    }

    /**
     * Render relationConditions as {@code src1=dst1 AND src2=dst2}. Prefers the structured
     * {@code srcAst} / {@code dstAst} JSON (with {@code path:["DataSet","Field"]}); falls back
     * to {@code srcExpr} / {@code dstExpr} and, when those end in a {@code /'Field']} segment,
     * prefixes the relation-level {@code srcDatasetName} / {@code dstDatasetName}.
     */
    private String buildJoinOn(JsonNode relation) {
        JsonNode conditions = relation.path("relationConditions");
        // A missing, non-array or empty condition list gives an empty joinOn cell.
        if (!conditions.isArray() || conditions.isEmpty()) {
            return "";
        }
        String fallbackSrcDataset = relation.path("srcDatasetName").asText("");
        String fallbackDstDataset = relation.path("dstDatasetName").asText("");
        StringBuilder out = new StringBuilder();
        boolean first = true;
        for (JsonNode condition : conditions) {
            String srcRef = extractColumnRef(condition.path("srcAst"), condition.path("srcExpr"),
                    fallbackSrcDataset);
            String dstRef = extractColumnRef(condition.path("dstAst"), condition.path("dstExpr"),
                    fallbackDstDataset);
            if (!first) {
                out.append(" AND ");
            }
            // Conditions are joined with " AND ", e.g. two conditions give "a.id=b.id AND
            // a.k=b.k". A side that cannot be resolved leaves an empty string next to the "=".
            out.append(srcRef).append('=').append(dstRef);
            first = false;
        }
        return out.toString();
    }

    private String extractColumnRef(JsonNode astNode, JsonNode exprNode, String fallbackDataset) {
        // The AST field holds JSON as text, so it is read with asText and parsed separately; e.g.
        // {"path":["orders","id"]} yields "orders.id".
        String astText = astNode == null ? "" : astNode.asText("");
        if (!astText.isEmpty()) {
            try {
                JsonNode parsed = AST_MAPPER.readTree(astText);
                JsonNode path = parsed.path("path");
                // Only the first two path entries are used, and both must be non-empty; otherwise
                // the expression is tried.
                if (path.isArray() && path.size() >= 2) {
                    String dataset = path.get(0).asText("");
                    String column = path.get(1).asText("");
                    if (!dataset.isEmpty() && !column.isEmpty()) {
                        return dataset + "." + column;
                    }
                }
            } catch (Exception ignored) {
                // fall through to expression parsing
            }
        }
        // Malformed AST text, an incomplete path or an absent AST all end up here rather than
        // raising an error.
        String exprText = exprNode == null ? "" : exprNode.asText("");
        if (!exprText.isEmpty()) {
            Matcher matcher = EXPR_COL_PATTERN.matcher(exprText);
            // With a match and a known relation-level dataset name, e.g. fallback "orders" and
            // expression "x/'amount']", the result is "orders.amount". Without either, the raw
            // expression is returned unchanged.
            if (matcher.find() && !fallbackDataset.isEmpty()) {
                return fallbackDataset + "." + matcher.group(1);
            }
            return exprText;
        }
        return "";
    }

    private void collectFromRelations(List<String> names, JsonNode relations, boolean isOut) {
        if (!relations.isArray()) {
            return;
        }
        for (JsonNode relation : relations) {
            String other = isOut
                    ? relation.path("dstDatasetName").asText("")
                    : relation.path("srcDatasetName").asText("");
            // The contains check removes repeats, e.g. two edges to the same dataset add it once.
            if (!other.isEmpty() && !names.contains(other)) {
                names.add(other);
            }
        }
    }
}
