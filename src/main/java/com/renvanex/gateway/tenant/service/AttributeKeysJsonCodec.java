/*
 * Converts a tenant's attribute-key selections between JSON text or a Jackson tree and
 * TenantAttributeSelections, which pairs an index map and a display map of group name to ordered
 * key set. Lenient reads (parseOrEmpty, then parseRootLenient and parseGroupsLenient) drop
 * anything malformed and fall back to EMPTY. Strict reads (parseStrict, then parseGroupsStrict or
 * parseLegacyGroupsStrict, then validate) throw IllegalArgumentException on the first bad shape or
 * value. serialize always emits the two-field form through groupsToObjectNode. All methods are
 * static and share one ObjectMapper.
 */
package com.renvanex.gateway.tenant.service;

import com.renvanex.gateway.tenant.model.TenantAttributeSelections;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Codec for tenant.attribute_keys_json.
 *
 * Canonical shape:
 *   { "index": { group: [key, ...] }, "display": { group: [key, ...] } }
 *
 * Legacy shape (flat):
 *   { group: [key, ...] }
 *   -> promoted to index == display on read. Write always uses the canonical shape.
 */
public final class AttributeKeysJsonCodec {

    private static final Logger log = LoggerFactory.getLogger(AttributeKeysJsonCodec.class);
    /**
     * A single mapper serves every read and write; Jackson's ObjectMapper can be shared across
     * threads once configured, and this one is never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * validateGroups checks these caps with String.length(), so they count UTF-16 units: a
     * 128-character key passes and a 129-character key throws.
     */
    private static final int MAX_KEY_LENGTH = 128;
    private static final int MAX_GROUP_LENGTH = 64;

    private AttributeKeysJsonCodec() {}

    // === Reads — lenient (never throws) ===

    /**
     * Parse JSON into TenantAttributeSelections. Returns EMPTY on null/blank/malformed input.
     * Accepts both the legacy (flat) and the canonical (index/display) shapes.
     */
    public static TenantAttributeSelections parseOrEmpty(String json) {
        // Null, empty or whitespace-only text returns EMPTY before Jackson is called.
        if (json == null || json.isBlank()) return TenantAttributeSelections.EMPTY;
        try {
            JsonNode root = MAPPER.readTree(json);
            // Valid JSON that is not an object, such as "[1]" or "42", also yields EMPTY, because
            // only an object can hold groups.
            if (root == null || !root.isObject()) return TenantAttributeSelections.EMPTY;
            return parseRootLenient(root);
        } catch (Exception e) {
            // Any parse failure logs the whole input and returns EMPTY, so callers cannot tell
            // malformed text from absent text.
            log.warn("Failed to parse attribute_keys_json (returning EMPTY): {}", json);
            return TenantAttributeSelections.EMPTY;
        }
    }

    // === Reads — strict (throws IllegalArgumentException) ===

    /** Strict parse. Enforces shape + length caps. */
    public static TenantAttributeSelections parseStrict(JsonNode body) {
        if (body == null || !body.isObject())
            throw new IllegalArgumentException("body must be a JSON object");

        // Legacy (flat) shape: neither index nor display present
        boolean hasIndexField = body.has("index");
        boolean hasDisplayField = body.has("display");
        Map<String, Set<String>> indexKeys;
        Map<String, Set<String>> displayKeys;
        // If only one field is given, the other comes back empty: {"index":{"g":["a"]}} yields
        // index g -> [a] and display {}.
        if (hasIndexField || hasDisplayField) {
            indexKeys = parseGroupsStrict(body.get("index"), "index");
            displayKeys = parseGroupsStrict(body.get("display"), "display");
        } else {
            // Legacy flat shape — treat as both
            Map<String, Set<String>> legacy = parseLegacyGroupsStrict(body);
            // Both sides reference the same map instance, so a legacy body selects identical
            // groups for index and display.
            indexKeys = legacy;
            displayKeys = legacy;
        }
        TenantAttributeSelections sel = new TenantAttributeSelections(indexKeys, displayKeys);
        // Blank and length rules are applied after the shape checks, on both the two-field and the
        // legacy path.
        validate(sel);
        return sel;
    }

    // === Writes ===

    /** Serialize to the canonical index/display JSON string. */
    public static String serialize(TenantAttributeSelections sel) throws Exception {
        // Both fields are always written, even when empty: empty selections give
        // {"index":{},"display":{}}, and legacy input that was read earlier is written with its
        // groups under both fields.
        ObjectNode root = MAPPER.createObjectNode();
        root.set("index", groupsToObjectNode(sel.indexKeys()));
        root.set("display", groupsToObjectNode(sel.displayKeys()));
        return MAPPER.writeValueAsString(root);
    }

    // === Validation ===

    public static void validate(TenantAttributeSelections sel) {
        // Index groups are checked before display groups, and the first failure throws, so only
        // one problem is reported per call.
        validateGroups(sel.indexKeys());
        validateGroups(sel.displayKeys());
    }

    // === Internal helpers ===

    private static TenantAttributeSelections parseRootLenient(JsonNode root) {
        // Unlike the strict path, a field counts only if it holds an object. {"index":["a"]}
        // therefore has neither field, the whole root is read as legacy, and "index" becomes a
        // group with key "a".
        boolean hasIndexField = root.has("index") && root.get("index").isObject();
        boolean hasDisplayField = root.has("display") && root.get("display").isObject();
        if (!hasIndexField && !hasDisplayField) {
            Map<String, Set<String>> legacy = parseGroupsLenient(root);
            return new TenantAttributeSelections(legacy, legacy);
        }
        // When only one side is an object, the other side is an immutable empty map.
        Map<String, Set<String>> idx = hasIndexField ? parseGroupsLenient(root.get("index")) : Map.of();
        Map<String, Set<String>> dsp = hasDisplayField ? parseGroupsLenient(root.get("display")) : Map.of();
        return new TenantAttributeSelections(idx, dsp);
    }

    private static Map<String, Set<String>> parseGroupsLenient(JsonNode obj) {
        if (obj == null || !obj.isObject()) return Map.of();
        Map<String, Set<String>> out = new LinkedHashMap<>();
        obj.fields().forEachRemaining(e -> {
            JsonNode arr = e.getValue();
            // Group values that are not arrays are skipped silently, and so are non-string
            // elements below: {"g":[1,"a"]} gives g -> [a].
            if (arr == null || !arr.isArray()) return;
            // LinkedHashSet keeps first-seen order and collapses duplicates, so ["a","b","a"]
            // becomes [a, b]; the strict helpers behave the same way.
            Set<String> keys = new LinkedHashSet<>();
            for (JsonNode el : arr) {
                if (el != null && el.isTextual()) keys.add(el.asText());
            }
            out.put(e.getKey(), keys);
        });
        return out;
    }

    private static Map<String, Set<String>> parseGroupsStrict(JsonNode obj, String fieldName) {
        // get() returns Java null only when the field is absent, which is the case where just one
        // of index/display was sent.
        if (obj == null) return Map.of();
        if (!obj.isObject())
            throw new IllegalArgumentException("`" + fieldName + "` must be a JSON object");
        Map<String, Set<String>> out = new LinkedHashMap<>();
        obj.fields().forEachRemaining(e -> {
            String groupName = e.getKey();
            JsonNode arr = e.getValue();
            if (arr == null || !arr.isArray())
                throw new IllegalArgumentException(
                        "`" + fieldName + "." + groupName + "` must be a JSON array");
            Set<String> keys = new LinkedHashSet<>();
            for (JsonNode el : arr) {
                if (el == null || !el.isTextual())
                    throw new IllegalArgumentException(
                            "`" + fieldName + "." + groupName + "[]` elements must be strings");
                keys.add(el.asText());
            }
            out.put(groupName, keys);
        });
        return out;
    }

    /**
     * Same rules as parseGroupsStrict, applied to top-level fields of the flat shape, with errors
     * prefixed "legacy format".
     */
    private static Map<String, Set<String>> parseLegacyGroupsStrict(JsonNode root) {
        Map<String, Set<String>> out = new LinkedHashMap<>();
        root.fields().forEachRemaining(e -> {
            String groupName = e.getKey();
            JsonNode arr = e.getValue();
            if (arr == null || !arr.isArray())
                throw new IllegalArgumentException(
                        "legacy format: `" + groupName + "` must be a JSON array");
            Set<String> keys = new LinkedHashSet<>();
            for (JsonNode el : arr) {
                if (el == null || !el.isTextual())
                    throw new IllegalArgumentException(
                            "legacy format: `" + groupName + "[]` elements must be strings");
                keys.add(el.asText());
            }
            out.put(groupName, keys);
        });
        return out;
    }

    private static void validateGroups(Map<String, Set<String>> groups) {
        groups.forEach((g, keys) -> {
            // A group with an empty array passes, because the key loop has nothing to check.
            if (g == null || g.isBlank())
                throw new IllegalArgumentException("group name must be non-empty");
            if (g.length() > MAX_GROUP_LENGTH)
                throw new IllegalArgumentException("group name too long (max " + MAX_GROUP_LENGTH + "): " + g);
            for (String k : keys) {
                if (k == null || k.isBlank())
                    throw new IllegalArgumentException("Empty key in group " + g);
                if (k.length() > MAX_KEY_LENGTH)
                    throw new IllegalArgumentException("Key too long (max " + MAX_KEY_LENGTH + "): " + k);
            }
        });
    }

    /**
     * Groups and keys are written in the iteration order of the given map and sets.
     */
    private static ObjectNode groupsToObjectNode(Map<String, Set<String>> groups) {
        ObjectNode node = MAPPER.createObjectNode();
        groups.forEach((g, keys) -> {
            ArrayNode arr = MAPPER.createArrayNode();
            for (String k : keys) arr.add(k);
            node.set(g, arr);
        });
        return node;
    }
}
