package com.renvanex.gateway.metric.service;

import com.renvanex.gateway.metric.model.MetricAttributes;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shared parsing of properties JSON into group-keyed attribute structures.
 * <p>
 * The parser iterates {@code properties} fields directly and accepts every object-typed
 * sub-node as a group.
 */
public final class AttributeParser {

    /** BUSINESS key holding the category id; replaced by the resolved category name. */
    public static final String CATEGORY_ID_KEY   = "metricCategoryId";
    /** BUSINESS key holding the category display name resolved from the id. */
    public static final String CATEGORY_NAME_KEY = "metricCategoryName";
    /** Sentinel {@code metricCategoryId} that maps to {@code 未分类} display name. */
    public static final String UNCATEGORIZED_ID   = "-1";
    public static final String UNCATEGORIZED_NAME = "未分类";

    private AttributeParser() {}

    /**
     * Parse properties JSON into group-keyed {@link MetricAttributes}. The {@code BUSINESS}
     * group is handled first; every other non-empty object-typed sub-node is copied
     * under its own group name.
     */
    public static MetricAttributes parse(JsonNode propertiesNode) {
        return parse(propertiesNode, null, Map.of());
    }

    /**
     * Same as {@link #parse(JsonNode)} but resolves {@code BUSINESS.metricCategoryId} to a
     * display name via {@code categoryIdToName}.
     */
    public static MetricAttributes parse(JsonNode propertiesNode,
                                         Map<String, String> categoryIdToName) {
        return parse(propertiesNode, null, categoryIdToName);
    }

    /**
     * Parse with optional top-level {@code metricCategoryId}. When {@code topLevelCategoryId}
     * is non-empty, it wins over {@code BUSINESS.metricCategoryId}.
     *
     * @param topLevelCategoryId top-level category id; null if absent
     */
    public static MetricAttributes parse(JsonNode propertiesNode,
                                         String topLevelCategoryId,
                                         Map<String, String> categoryIdToName) {
        // Arrays, scalars and null all yield the shared EMPTY instead of failing.
        if (propertiesNode == null || propertiesNode.isMissingNode() || propertiesNode.isNull()
                || !propertiesNode.isObject()) {
            return MetricAttributes.EMPTY;
        }
        Map<String, String> idToName = categoryIdToName != null ? categoryIdToName : Map.of();
        Map<String, Map<String, String>> groups = new LinkedHashMap<>();
        // BUSINESS is built first so it is always the first entry, wherever it sits in the JSON. A
        // top-level category id alone can create this group.
        Map<String, String> business = toBusinessMap(propertiesNode.path("BUSINESS"),
                topLevelCategoryId, idToName);
        if (!business.isEmpty()) groups.put("BUSINESS", business);
        propertiesNode.fields().forEachRemaining(e -> {
            String groupName = e.getKey();
            // BUSINESS is skipped here so the raw copy does not overwrite the version with the
            // resolved category name.
            if ("BUSINESS".equals(groupName)) return;       // already added (or skipped)
            JsonNode obj = e.getValue();
            // Top-level scalars and arrays are dropped; only non-empty objects become groups.
            if (obj == null || !obj.isObject() || obj.isEmpty()) return;
            Map<String, String> kv = toMap(obj);
            if (!kv.isEmpty()) groups.put(groupName, kv);
        });
        return groups.isEmpty() ? MetricAttributes.EMPTY : new MetricAttributes(groups);
    }

    /** Stringify a JsonNode; null/missing → null. Value-typed nodes get their textual value. */
    public static String stringify(JsonNode v) {
        if (v == null || v.isNull() || v.isMissingNode()) return null;
        // Numbers and booleans become their text, for example 3 → "3". Objects and arrays are kept
        // as JSON text.
        return v.isValueNode() ? v.asText() : v.toString();
    }

    /** Convert a JSON object node to a string→string map (skipping nulls). */
    public static Map<String, String> toMap(JsonNode obj) {
        if (obj == null || !obj.isObject() || obj.isEmpty()) return Map.of();
        Map<String, String> out = new LinkedHashMap<>();
        obj.fields().forEachRemaining(e -> {
            String s = stringify(e.getValue());
            // JSON nulls are skipped, so {"a":null} yields an empty map and parse drops that
            // group.
            if (s != null) out.put(e.getKey(), s);
        });
        return out;
    }

    private static Map<String, String> toBusinessMap(JsonNode obj,
                                                     String topLevelCategoryId,
                                                     Map<String, String> idToName) {
        boolean hasBusiness = obj != null && obj.isObject() && !obj.isEmpty();
        boolean hasTopCid = topLevelCategoryId != null && !topLevelCategoryId.isEmpty();
        if (!hasBusiness && !hasTopCid) return Map.of();
        Map<String, String> out = new LinkedHashMap<>();
        boolean wroteCategoryName = false;
        if (hasBusiness) {
            for (Iterator<Map.Entry<String, JsonNode>> it = obj.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                String key = e.getKey();
                String value = stringify(e.getValue());
                // A null metricCategoryId is skipped here. A top-level id is still written at the
                // end if present.
                if (value == null) continue;
                if (CATEGORY_ID_KEY.equals(key)) {
                    // The id key itself never reaches the output. The name takes its place, and
                    // the top-level id wins when it is non-empty.
                    String idForLookup = hasTopCid ? topLevelCategoryId : value;
                    out.put(CATEGORY_NAME_KEY, resolveCategoryName(idForLookup, idToName));
                    wroteCategoryName = true;
                    continue;
                }
                out.put(key, value);
            }
        }
        // If BUSINESS lacked the id key, the top-level id's name is added as the last entry.
        if (!wroteCategoryName && hasTopCid) {
            out.put(CATEGORY_NAME_KEY, resolveCategoryName(topLevelCategoryId, idToName));
        }
        return out;
    }

    private static String resolveCategoryName(String id, Map<String, String> idToName) {
        // "-1" is checked before the map, so a mapping cannot override it. An unknown id falls
        // back to itself, for example "42" → "42".
        if (UNCATEGORIZED_ID.equals(id)) return UNCATEGORIZED_NAME;
        String name = idToName.get(id);
        return name != null ? name : id;
    }
}
