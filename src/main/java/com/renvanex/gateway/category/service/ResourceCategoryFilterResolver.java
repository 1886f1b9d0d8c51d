/*
 * Turns a tenant's category filters into category ids found in a JSON array of categories, and can
 * narrow that array to the matched categories plus everything below them. A filter matches by
 * exact id if it has one, or else by a case-insensitive name substring. The subtree step builds a
 * parent-to-children map from parentId fields and walks it breadth-first from the matched ids.
 * Narrowed results keep the input array order and hold deep copies of the nodes.
 */
package com.renvanex.gateway.category.service;

import com.renvanex.gateway.tenant.model.CategoryRef;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ResourceCategoryFilterResolver {

    private static final Logger log = LoggerFactory.getLogger(ResourceCategoryFilterResolver.class);

    private ResourceCategoryFilterResolver() {
    }

    /**
     * Returns matched ids in filter order with no duplicates. A filter with a blank id falls back
     * to its name, and one with neither is skipped. Null or empty filters, or a list that is not
     * an array, give an empty list.
     */
    public static List<String> resolve(JsonNode categoryList, List<CategoryRef> filters) {
        if (filters == null || filters.isEmpty()) {
            return List.of();
        }
        if (categoryList == null || !categoryList.isArray()) {
            return List.of();
        }

        List<String> resolved = new ArrayList<>();
        for (CategoryRef filter : filters) {
            if (filter.id() != null && !filter.id().isBlank()) {
                addIfMatchesId(categoryList, filter.id(), resolved);
            } else if (filter.name() != null && !filter.name().isBlank()) {
                addByNameContains(categoryList, filter.name(), resolved);
            }
        }
        return resolved;
    }

    public static List<JsonNode> retainResolvedAndDescendants(JsonNode categories, List<CategoryRef> filters) {
        if (categories == null || !categories.isArray()) {
            return List.of();
        }
        // With no filters, every category with an id is kept; with filters that match nothing, the
        // result is empty rather than everything.
        if (filters == null || filters.isEmpty()) {
            return toOrderedList(categories, null);
        }

        List<String> roots = resolve(categories, filters);
        if (roots.isEmpty()) {
            return List.of();
        }

        Map<String, List<String>> childIdsByParent = new LinkedHashMap<>();
        for (JsonNode category : categories) {
            String parentId = textOrNull(category, "parentId");
            String id = textOrNull(category, "id");
            // Categories without a parentId are never anyone's child, so they reach the result
            // only as matched roots.
            if (id == null || id.isBlank() || parentId == null || parentId.isBlank()) {
                continue;
            }
            childIdsByParent.computeIfAbsent(parentId, ignored -> new ArrayList<>()).add(id);
        }

        Set<String> allowedIds = new LinkedHashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>(roots);
        while (!queue.isEmpty()) {
            String current = queue.removeFirst();
            // The visited check stops repeats and cycles. For example, with A (parent B), B
            // (parent A) and root A, the walk adds A, then B, then skips A.
            if (!allowedIds.add(current)) {
                continue;
            }
            for (String childId : childIdsByParent.getOrDefault(current, List.of())) {
                queue.addLast(childId);
            }
        }

        // Output follows the input array order, not the breadth-first order.
        return toOrderedList(categories, allowedIds);
    }

    private static List<JsonNode> toOrderedList(JsonNode categories, Set<String> allowedIds) {
        List<JsonNode> ordered = new ArrayList<>();
        for (JsonNode category : categories) {
            String id = textOrNull(category, "id");
            if (id == null || id.isBlank()) {
                continue;
            }
            if (allowedIds != null && !allowedIds.contains(id)) {
                continue;
            }
            ordered.add(category.deepCopy());
        }
        return List.copyOf(ordered);
    }

    private static void addIfMatchesId(JsonNode categoryList, String id, List<String> out) {
        for (JsonNode cat : categoryList) {
            String catId = textOrNull(cat, "id");
            // Only the first entry with this id is taken, and nothing is added if an earlier
            // filter already resolved it.
            if (id.equals(catId) && !out.contains(catId)) {
                out.add(catId);
                return;
            }
        }
    }

    // Filters without an id match every category whose name contains the filter text, ignoring case.
    private static void addByNameContains(JsonNode categoryList, String name, List<String> out) {
        // Only the filter text is trimmed, and both sides are lowercased with the default locale.
        String needle = name.trim().toLowerCase();
        for (JsonNode cat : categoryList) {
            String catId   = textOrNull(cat, "id");
            String catName = textOrNull(cat, "name");
            if (catId == null || catName == null) continue;
            if (catName.toLowerCase().contains(needle) && !out.contains(catId)) {
                out.add(catId);
                log.info("Legacy name-fallback matched: filter='{}' -> id={} name={}", name, catId, catName);
            }
        }
    }

    private static String textOrNull(JsonNode node, String field) {
        JsonNode v = node.get(field);
        // A missing field or JSON null gives null; other values come back as text, so a numeric id
        // 7 reads as "7".
        return (v != null && !v.isNull()) ? v.asText() : null;
    }
}
