/*
 * Renders a metric breakdown JSON object as an indented text tree. metricTreeNodes maps node ids
 * to metric codes, and metricTree optionally maps them to expressions whose bracketed ids name
 * child nodes. format walks this graph from rootNode twice, in countNodes for the heading total
 * and in appendNode for the lines, each with its own seen set so shared or cyclic nodes stop
 * recursion. Codes are looked up in the tenant's MetricCacheService for names, dimension counts
 * and types, and then temporary definitions and an optional hint are appended.
 */
package com.renvanex.gateway.metric.formatter;

import com.renvanex.gateway.metric.model.MetricIndex;
import com.renvanex.gateway.metric.service.MetricCacheService;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats decomposeMetric breakdown JSON into a readable tree text.
 */
public final class MetricBreakdownFormatter {

    /**
     * Captures bracketed text that contains no closing bracket; "[a] + [b]" yields a and b, for
     * both child extraction and expression rewriting.
     */
    private static final Pattern NODE_REF = Pattern.compile("\\[([^\\]]+)\\]");

    private MetricBreakdownFormatter() {}

    public static String format(JsonNode data, MetricCacheService cache, String tenantId) {
        return format(data, cache, tenantId, true);
    }

    /**
     * @param includeHint when false the trailing "Use metric_dimensions..." line is omitted
     */
    public static String format(JsonNode data, MetricCacheService cache, String tenantId, boolean includeHint) {
        if (data == null || data.isMissingNode() || data.isNull()) {
            return "No breakdown data.";
        }

        // An absent rootNode becomes "" and is rejected below; absent sections become missing
        // nodes whose lookups also come back missing.
        String rootNodeId = data.path("rootNode").asText("");
        JsonNode metricTree = data.path("metricTree");
        JsonNode metricTreeNodes = data.path("metricTreeNodes");
        JsonNode metricDefinitions = data.path("metricDefinitions");

        if (rootNodeId.isEmpty() || !metricTreeNodes.has(rootNodeId)) {
            return "No breakdown data: rootNode missing.";
        }

        String rootMetricCode = metricTreeNodes.path(rootNodeId).asText("");
        MetricIndex rootMetric = resolveMetric(cache, tenantId, rootMetricCode);

        StringBuilder sb = new StringBuilder();
        // Count unique nodes in the tree (deduplicated)
        Set<String> seenInTree = new HashSet<>();
        // Counts distinct reachable ids, e.g. root "[a] + [b]" with a and b both "[c]" gives 4,
        // although c is printed twice.
        int totalNodes = countNodes(rootNodeId, metricTree, seenInTree);

        sb.append("Metric breakdown for '").append(rootMetricCode).append("'");
        if (rootMetric != null && rootMetric.displayName() != null && !rootMetric.displayName().isBlank()) {
            sb.append(" (").append(rootMetric.displayName()).append(")");
        }
        sb.append(", ").append(totalNodes).append(" node(s):\n");

        Set<String> visited = new HashSet<>();
        // The root line gets "- " and its children start from an empty prefix, so the first level
        // begins at column zero with "├ " or "└ ".
        appendNode(sb, rootNodeId, "- ", "", visited, metricTree, metricTreeNodes, metricDefinitions, cache, tenantId);

        if (metricDefinitions != null && metricDefinitions.isObject() && !metricDefinitions.isEmpty()) {
            sb.append("\n# Temporary metric definitions:\n");
            Iterator<Map.Entry<String, JsonNode>> it = metricDefinitions.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> entry = it.next();
                String tempCode = entry.getKey();
                JsonNode def = entry.getValue();
                String refMetric = def.path("refMetric").asText("");

                sb.append("- ").append(tempCode).append(" <- ").append(refMetric);

                JsonNode filters = def.path("filters");
                if (filters != null && filters.isArray() && !filters.isEmpty()) {
                    List<String> filterTexts = new ArrayList<>();
                    for (JsonNode f : filters) {
                        // Entries whose text form is blank are dropped, and the filters clause is
                        // omitted when none remain.
                        String text = f.asText("");
                        if (!text.isBlank()) {
                            filterTexts.add(text);
                        }
                    }
                    if (!filterTexts.isEmpty()) {
                        sb.append(", filters: ").append(String.join("; ", filterTexts));
                    }
                }
                sb.append('\n');
            }
        }

        if (includeHint) {
            sb.append("\nUse metric_dimensions tool to get dimension details for any node.");
        }
        // Strips trailing whitespace, including the final newline when the hint is off.
        return sb.toString().stripTrailing();
    }

    private static int countNodes(String nodeId, JsonNode metricTree, Set<String> seen) {
        // A node already counted adds zero, which prevents double-counting of shared nodes and
        // endless recursion on a cycle.
        if (!seen.add(nodeId)) {
            return 0;
        }
        int count = 1;
        JsonNode exprNode = metricTree.path(nodeId);
        if (exprNode == null || exprNode.isMissingNode() || exprNode.isNull()) {
            // A node without an expression, or with an empty one, is a leaf counting as one.
            return count; // leaf
        }
        String expr = exprNode.asText("");
        if (expr.isEmpty()) {
            return count;
        }
        for (String childId : extractChildIds(expr)) {
            count += countNodes(childId, metricTree, seen);
        }
        return count;
    }

    private static List<String> extractChildIds(String expression) {
        List<String> ids = new ArrayList<>();
        if (expression == null) {
            return ids;
        }
        Matcher m = NODE_REF.matcher(expression);
        while (m.find()) {
            // Duplicates are kept, so "[a] * [a]" returns a twice and appendNode prints the second
            // as already shown.
            ids.add(m.group(1));
        }
        return ids;
    }

    /**
     * Replace [nodeId] refs in an expression with their metric codes.
     * e.g. "[uuid-1] + [uuid-2]" => "[business_income_sum_m] + [revenue_jb_sum_d]"
     */
    private static String resolveExpression(String expression, JsonNode metricTreeNodes) {
        if (expression == null || expression.isEmpty()) {
            return expression;
        }
        Matcher m = NODE_REF.matcher(expression);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String nodeId = m.group(1);
            // Ids with no mapping, or an empty one, keep their original id in brackets.
            String code = nodeId;
            if (metricTreeNodes != null) {
                JsonNode mapped = metricTreeNodes.path(nodeId);
                if (!mapped.isMissingNode() && !mapped.isNull()) {
                    String text = mapped.asText("");
                    if (!text.isEmpty()) {
                        code = text;
                    }
                }
            }
            // quoteReplacement stops appendReplacement from reading a dollar sign or backslash in
            // a metric code as a group reference or escape.
            m.appendReplacement(out, Matcher.quoteReplacement("[" + code + "]"));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static void appendNode(StringBuilder sb,
                                   String nodeId,
                                   String linePrefix,
                                   String childPrefix,
                                   Set<String> visited,
                                   JsonNode metricTree,
                                   JsonNode metricTreeNodes,
                                   JsonNode metricDefinitions,
                                   MetricCacheService cache,
                                   String tenantId) {
        String metricCode = metricTreeNodes.path(nodeId).asText("");
        // A repeated node gets a single line without children, which also ends recursion on a
        // cycle.
        if (!visited.add(nodeId)) {
            sb.append(linePrefix).append(metricCode).append(" (already shown)\n");
            return;
        }

        String expr = null;
        JsonNode exprNode = metricTree.path(nodeId);
        if (exprNode != null && !exprNode.isMissingNode() && !exprNode.isNull()) {
            String text = exprNode.asText("");
            if (!text.isEmpty()) {
                expr = text;
            }
        }
        boolean isLeaf = expr == null;
        MetricIndex idx = resolveMetric(cache, tenantId, metricCode);
        String displayName = idx != null ? idx.displayName() : null;
        // -1 marks a metric not found in the cache, so the dimension count is omitted rather than
        // shown as zero.
        int dimCount = (idx != null && idx.dimensions() != null) ? idx.dimensions().size() : -1;
        String type = idx != null ? idx.type() : null;
        // A node is marked temporary when its metric code is a key of metricDefinitions, which is
        // listed again at the end.
        boolean isTemp = metricDefinitions != null && metricDefinitions.isObject() && metricDefinitions.has(metricCode);

        sb.append(linePrefix).append(metricCode);
        if (displayName != null && !displayName.isBlank()) {
            sb.append(" | ").append(displayName);
        }

        if (isLeaf) {
            if (dimCount >= 0) {
                sb.append(" (leaf, ").append(dimCount).append(" dims)");
            } else {
                sb.append(" (leaf)");
            }
        } else {
            sb.append(" | expr=").append(resolveExpression(expr, metricTreeNodes));
            if (dimCount >= 0) {
                sb.append(" (").append(dimCount).append(" dims)");
            }
        }

        if (isTemp) {
            sb.append(" [TEMP]");
        }
        if (type != null && !type.isBlank()) {
            sb.append(" [").append(type).append("]");
        }
        sb.append('\n');

        if (isLeaf) {
            return;
        }

        List<String> childIds = extractChildIds(expr);
        for (int i = 0; i < childIds.size(); i++) {
            boolean isLast = i == childIds.size() - 1;
            // The last child gets a corner and blank continuation, earlier ones a tee and a
            // vertical bar; root "[a] + [b]" with a "[c]" prints "├ a", "│  └ c", "└ b".
            String branch = isLast ? "└ " : "├ ";
            String contLine = isLast ? "   " : "│  ";
            appendNode(sb, childIds.get(i), childPrefix + branch, childPrefix + contLine,
                    visited, metricTree, metricTreeNodes, metricDefinitions, cache, tenantId);
        }
    }

    /**
     * Resolve a metric code to a MetricIndex.
     * Try metric code first, then display name (metricTreeNodes values may be human-readable names).
     */
    private static MetricIndex resolveMetric(MetricCacheService cache, String tenantId, String code) {
        // Without a cache, tenant or code no lookup is made, so lines show bare codes with no
        // names, dimensions or types.
        if (cache == null || tenantId == null || code == null || code.isBlank()) {
            return null;
        }
        MetricIndex idx = cache.getMetric(tenantId, code);
        if (idx == null) {
            idx = cache.getMetricByName(tenantId, code);
        }
        return idx;
    }
}
