package com.renvanex.gateway.dimension.service;

import com.renvanex.gateway.dimension.model.DimensionAttributes;
import com.renvanex.gateway.metric.service.AttributeParser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pure, stateless parser that flattens a dimension-detail JSON node into the
 * four top-level attribute groups.
 *
 * <p>The dim detail response carries the four attribute groups as
 * pre-grouped JSON objects
 * ({@code basicAttributes} / {@code businessAttributes} / {@code technicalAttributes}
 * / {@code managementAttributes}), so this parser simply re-keys each as a
 * {@code Map<String, String>} of attributes.</p>
 */
public final class DimensionAttributeParser {

    private DimensionAttributeParser() {
    }

    /**
     * Parse a complete dimension detail JSON node into a {@link DimensionAttributes}.
     * The input is the {@code data} node of a {@code CanDimensionClient.fetchDimensionDetail}
     * response, not the wrapper.
     *
     * @param dimNode dimension detail JSON; tolerated as null / missing / non-object (returns EMPTY)
     */
    public static DimensionAttributes parse(JsonNode dimNode) {
        // Arrays and scalar values are rejected here as well, so only a JSON object is parsed.
        if (dimNode == null || dimNode.isMissingNode() || dimNode.isNull() || !dimNode.isObject()) {
            return DimensionAttributes.EMPTY;
        }
        // Insertion order is BASE, BUSINESS, TECHNOLOGY, MANAGE. When basicAttributes is absent
        // but dimName is present, BASE is created later by computeIfAbsent and ends up last.
        Map<String, Map<String, String>> groups = new LinkedHashMap<>();
        // The JSON field names differ from the group names; the mapping is fixed to these four
        // pairs.
        addGroup(groups, "BASE",       dimNode.get("basicAttributes"));
        addGroup(groups, "BUSINESS",   dimNode.get("businessAttributes"));
        addGroup(groups, "TECHNOLOGY", dimNode.get("technicalAttributes"));
        addGroup(groups, "MANAGE",     dimNode.get("managementAttributes"));

        // Top-level dim-only keys (not in any attribute group): `dimName` and `dimDisplayName`.
        // They are merged INTO BASE rather than getting a separate group. putIfAbsent keeps a
        // same-named key if it also lives inside basicAttributes.
        Map<String, String> base = groups.computeIfAbsent("BASE", k -> new LinkedHashMap<>());
        String topDimName        = AttributeParser.stringify(dimNode.get("dimName"));
        String topDimDisplayName = AttributeParser.stringify(dimNode.get("dimDisplayName"));
        if (topDimName != null)        base.putIfAbsent("dimName",        topDimName);
        if (topDimDisplayName != null) base.putIfAbsent("dimDisplayName", topDimDisplayName);
        // Don't leave an empty BASE group if neither basic nor top-level attributes were present.
        if (base.isEmpty()) groups.remove("BASE");

        // EMPTY is returned when all four groups are absent or empty and neither top-level name is
        // present.
        return groups.isEmpty() ? DimensionAttributes.EMPTY : new DimensionAttributes(groups);
    }

    /**
     * Add a named group to the output map only if the node exists and is a non-empty object.
     *
     * <p>Empty objects (and objects yielding no attributes) are <b>not</b> emitted as a group,
     * so no zero-key groups appear in the result.</p>
     */
    private static void addGroup(Map<String, Map<String, String>> out, String groupName, JsonNode node) {
        // Null, non-object and empty nodes add no group. An object can still yield no entries from
        // toMap, which is checked below.
        if (node == null || node.isNull() || !node.isObject() || node.isEmpty()) return;
        Map<String, String> kv = AttributeParser.toMap(node);
        if (!kv.isEmpty()) out.put(groupName, kv);
    }
}
