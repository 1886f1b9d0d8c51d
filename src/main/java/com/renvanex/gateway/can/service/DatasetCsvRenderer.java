/*
 * Turns dataset catalog data into CSV-like text for callers. It produces two shapes: a paged list
 * with a leading hint line and an optional next-page footer, and a per-dataset detail made of
 * three "#"-headed sections (basic info, columns, relations). Physical table names arrive as a map
 * keyed by dataset name, built by the caller, and any name missing from it is written as an empty
 * cell. Relation rows are delegated to DatasetRelationFormatter, and free-text cells go through
 * MetricDataFormatter's CSV escaping.
 */
package com.renvanex.gateway.can.service;

import com.renvanex.gateway.metric.formatter.MetricDataFormatter;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

final class DatasetCsvRenderer {

    /**
     * Comment line written above the basic-info section only when the permission flag resolves to
     * "false".
     */
    private static final String NO_USAGE_WARNING =
            "# 警告: 无权查询该数据集数据 (canUsage=false)\n";

    private final DatasetRelationFormatter relationFormatter;

    /**
     * Default wiring builds its own relation formatter; the second constructor lets a caller
     * supply one.
     */
    DatasetCsvRenderer() {
        this(new DatasetRelationFormatter());
    }

    DatasetCsvRenderer(DatasetRelationFormatter relationFormatter) {
        this.relationFormatter = relationFormatter;
    }

    String renderListCsv(List<DatasetCacheService.DatasetEntry> page,
                         Map<String, String> physicalTables,
                         int pageNum,
                         boolean hasNext) {
        // An empty page yields a plain message instead of a header with no rows.
        if (page.isEmpty()) {
            return "No datasets found.";
        }
        StringBuilder sb = new StringBuilder();
        // Physical-table usage hint ahead of the rows.
        sb.append("# 注意: 构造SQL查询时，请使用完整\"物理表名(PHYSICAL_TABLE)\"作为表名。PHYSICAL_TABLE为空表示该数据集不可直接查询。\n");
        sb.append('\n');
        sb.append("名称(name),显示名(displayName),概要(summary),物理表名(PHYSICAL_TABLE)\n");
        for (DatasetCacheService.DatasetEntry entry : page) {
            sb.append(escapeCsv(entry.name())).append(',');
            sb.append(escapeCsv(entry.displayName())).append(',');
            sb.append(escapeCsv(entry.summary())).append(',');
            // Datasets the resolver did not map get an empty PHYSICAL_TABLE cell, which the hint
            // line above defines as not directly queryable.
            sb.append(escapeCsv(physicalTables.getOrDefault(entry.name(), "")));
            sb.append('\n');
        }
        // The footer points to the next page, e.g. pageNum 2 with hasNext true gives "use
        // pageNum=3".
        if (hasNext) {
            sb.append("\n(hasNext=true, use pageNum=").append(pageNum + 1).append(" for more)");
        }
        return sb.toString();
    }

    /** Rendering used when listing scoped to a theme. Currently identical in shape. */
    String renderThemeListCsv(List<DatasetCacheService.DatasetEntry> page,
                              Map<String, String> physicalTables,
                              int pageNum,
                              boolean hasNext) {
        return renderListCsv(page, physicalTables, pageNum, hasNext);
    }

    /**
     * Renders one dataset as CSV sections: basic info, columns and relations.
     */
    String renderInfoCsv(JsonNode data, Map<String, String> physicalTables,
                         boolean includeHint) {
        String selfName = data.path("name").asText("");
        String canUsage = extractCanUsage(data);
        StringBuilder sb = new StringBuilder();
        if (includeHint) {
            sb.append(DatasetService.PHYSICAL_TABLE_HINT).append('\n');
        }
        // Only an explicit false triggers the warning; "unknown" (no privilege data) renders
        // without it.
        if ("false".equals(canUsage)) {
            sb.append(NO_USAGE_WARNING).append('\n');
        }
        sb.append("# 基本信息\n");
        sb.append("名称(name),显示名(displayName),描述(description),"
                + "物理表名(PHYSICAL_TABLE),是否可查询数据(canUsage)\n");
        sb.append(escapeCsv(selfName)).append(',');
        sb.append(escapeCsv(data.path("displayName").asText(""))).append(',');
        sb.append(escapeCsv(data.path("description").asText(""))).append(',');
        sb.append(escapeCsv(physicalTables.getOrDefault(selfName, ""))).append(',');
        // Not escaped because extractCanUsage only returns "true", "false" or "unknown".
        sb.append(canUsage);
        sb.append('\n');
        JsonNode columns = data.path("columns");
        sb.append("\n# 字段信息\n");
        sb.append("名称(name),展示名(displayName),类型(type),"
                + "数据类型(originDataType),是否分区(isPartition),是否首分区(isFirstPartition)\n");
        // A missing or non-array columns node leaves the section with its header and no rows.
        if (columns.isArray()) {
            for (JsonNode column : columns) {
                sb.append(escapeCsv(column.path("name").asText(""))).append(',');
                sb.append(escapeCsv(column.path("displayName").asText(""))).append(',');
                sb.append(escapeCsv(column.path("type").asText(""))).append(',');
                sb.append(escapeCsv(column.path("originDataType").asText(""))).append(',');
                // Partition flags default to false when absent and are written as bare true/false.
                sb.append(column.path("isPartition").asBoolean(false)).append(',');
                sb.append(column.path("isFirstPartition").asBoolean(false));
                sb.append('\n');
            }
        }
        sb.append("\n# 关联关系\n");
        sb.append("方向(direction),关联类型(type),关联数据集(dataset),"
                + "关联物理表名(PHYSICAL_TABLE),关联条件(joinOn)\n");
        // Outgoing edges come from relations and incoming edges from relationFroms, so OUT rows
        // always precede IN rows.
        relationFormatter.appendRelationRows(sb, data.path("relations"), "OUT", physicalTables);
        relationFormatter.appendRelationRows(sb, data.path("relationFroms"), "IN", physicalTables);
        return sb.toString();
    }

    /**
     * Yields "unknown" when either the privilege object or its canUsage field is missing or JSON
     * null. Otherwise Jackson's asBoolean converts the value, so a non-boolean value such as an
     * object becomes "false".
     */
    private String extractCanUsage(JsonNode data) {
        JsonNode privilege = data.path("userPrivilegeResultDTO");
        if (privilege.isMissingNode() || privilege.isNull()) {
            return "unknown";
        }
        JsonNode flag = privilege.path("canUsage");
        if (flag.isMissingNode() || flag.isNull()) {
            return "unknown";
        }
        return Boolean.toString(flag.asBoolean());
    }

    private static String escapeCsv(String value) {
        return MetricDataFormatter.escapeCsv(value);
    }
}
