/*
 * Holds an in-memory snapshot per tenant that maps metric and dimension category ids to member
 * names and each name back to its category, and builds those snapshots from persisted rows or
 * synced data. Both builders turn their input into seeds of normalized name plus a category parsed
 * from JSON, then buildSnapshot groups the seeds and freezes the result into immutable maps.
 * Readers call load, which falls back to a shared empty snapshot, so a tenant that was never
 * loaded or was evicted simply has no categories.
 */
package com.renvanex.gateway.theme.service;

import com.renvanex.gateway.dimension.model.DimensionInfo;
import com.renvanex.gateway.metric.repository.MetricRepository.PersistedDimension;
import com.renvanex.gateway.metric.repository.MetricRepository.PersistedMetric;
import com.renvanex.gateway.theme.model.ThemeSelectionSpec.CategorySelection;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class ThemeResourceSnapshotCatalog {

    /**
     * Shared empty snapshot, returned for unknown tenants and stored in place of null.
     */
    private static final TenantSnapshot EMPTY = new TenantSnapshot(Map.of(), Map.of(), Map.of(), Map.of());

    private final ObjectMapper objectMapper;
    /**
     * Snapshots are immutable and swapped whole per tenant, so a reader gets either the old or the
     * new one; ConcurrentHashMap rejects a null tenant id.
     */
    private final ConcurrentHashMap<String, TenantSnapshot> cache = new ConcurrentHashMap<>();

    public ThemeResourceSnapshotCatalog(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public TenantSnapshot load(String tenantId) {
        return cache.getOrDefault(tenantId, EMPTY);
    }

    public void replace(String tenantId, TenantSnapshot snapshot) {
        // A null snapshot is stored as EMPTY; after this, load returns the same result as after
        // evictTenant.
        cache.put(tenantId, snapshot != null ? snapshot : EMPTY);
    }

    public void evictTenant(String tenantId) {
        cache.remove(tenantId);
    }

    public static TenantSnapshot emptySnapshot() {
        return EMPTY;
    }

    /**
     * Persisted rows carry raw JSON strings that are parsed here. Metrics look for their category
     * at the top level or under /properties/BUSINESS, and dimensions at the top level or under
     * /bizProperties.
     */
    public TenantSnapshot buildFromPersisted(List<PersistedMetric> metrics, List<PersistedDimension> dimensions) {
        return buildSnapshot(
                metrics.stream()
                        .map(metric -> new MetricSeed(
                                normalizeText(metric.metricName()),
                                parseCategory(metric.rawJson(), "metricCategoryId", "metricCategoryName", "/properties/BUSINESS")
                        ))
                        .toList(),
                dimensions.stream()
                        .map(dimension -> new DimensionSeed(
                                normalizeText(dimension.dimName()),
                                parseCategory(dimension.rawJson(), "dimCategoryId", "dimCategoryName", "/bizProperties")
                        ))
                        .toList()
        );
    }

    /**
     * Works like buildFromPersisted, except that synced metrics arrive as parsed JSON nodes, so
     * the name is read from their metricName field; dimensions still carry raw JSON.
     */
    public TenantSnapshot buildFromSync(Collection<JsonNode> metrics, Collection<DimensionInfo> dimensions) {
        return buildSnapshot(
                metrics.stream()
                        .map(metric -> new MetricSeed(
                                normalizeText(textOrNull(metric, "metricName")),
                                parseCategory(metric, "metricCategoryId", "metricCategoryName", "/properties/BUSINESS")
                        ))
                        .toList(),
                dimensions.stream()
                        .map(dimension -> new DimensionSeed(
                                normalizeText(dimension.dimName()),
                                parseCategory(dimension.rawJson(), "dimCategoryId", "dimCategoryName", "/bizProperties")
                        ))
                        .toList()
        );
    }

    /**
     * Seeds lacking a name or a category are dropped. A name repeated under different categories
     * lands in each category's set, while the name-to-category maps keep the last one seen. The
     * LinkedHash ordering is lost once freeze and Map.copyOf build the immutable copies.
     */
    private TenantSnapshot buildSnapshot(List<MetricSeed> metrics, List<DimensionSeed> dimensions) {
        var metricNamesByCategoryId = new LinkedHashMap<String, LinkedHashSet<String>>();
        var dimensionNamesByCategoryId = new LinkedHashMap<String, LinkedHashSet<String>>();
        var metricCategoryByName = new LinkedHashMap<String, CategorySelection>();
        var dimensionCategoryByName = new LinkedHashMap<String, CategorySelection>();

        for (var metric : metrics) {
            if (metric.metricName() == null || metric.category() == null) {
                continue;
            }
            metricNamesByCategoryId
                    .computeIfAbsent(metric.category().categoryId(), ignored -> new LinkedHashSet<>())
                    .add(metric.metricName());
            metricCategoryByName.put(metric.metricName(), metric.category());
        }

        for (var dimension : dimensions) {
            if (dimension.dimensionName() == null || dimension.category() == null) {
                continue;
            }
            dimensionNamesByCategoryId
                    .computeIfAbsent(dimension.category().categoryId(), ignored -> new LinkedHashSet<>())
                    .add(dimension.dimensionName());
            dimensionCategoryByName.put(dimension.dimensionName(), dimension.category());
        }

        return new TenantSnapshot(
                freeze(metricNamesByCategoryId),
                freeze(dimensionNamesByCategoryId),
                Map.copyOf(metricCategoryByName),
                Map.copyOf(dimensionCategoryByName)
        );
    }

    /**
     * Blank or unparsable JSON yields null, so that item is left out of the snapshot rather than
     * failing the whole build.
     */
    private CategorySelection parseCategory(String rawJson,
                                            String categoryIdField,
                                            String categoryNameField,
                                            String nestedPath) {
        if (rawJson == null || rawJson.isBlank()) {
            return null;
        }

        try {
            return parseCategory(objectMapper.readTree(rawJson), categoryIdField, categoryNameField, nestedPath);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The top-level field wins over the nested one, and the name falls back to the id. Example: a
     * dimension whose JSON has bizProperties.dimCategoryId set to " 7 " and no name field gets
     * both id and name 7.
     */
    private CategorySelection parseCategory(JsonNode root,
                                            String categoryIdField,
                                            String categoryNameField,
                                            String nestedPath) {
        if (root == null || root.isMissingNode() || root.isNull()) {
            return null;
        }

        var categoryId = firstNonBlank(
                textOrNull(root, categoryIdField),
                textOrNull(root.at(nestedPath), categoryIdField)
        );
        if (categoryId == null) {
            return null;
        }

        var categoryName = firstNonBlank(
                textOrNull(root, categoryNameField),
                textOrNull(root.at(nestedPath), categoryNameField),
                categoryId
        );
        return new CategorySelection(categoryId, categoryName);
    }

    /**
     * Copies each set and the outer map into immutable forms; Set.copyOf and Map.copyOf keep no
     * iteration order.
     */
    private Map<String, Set<String>> freeze(LinkedHashMap<String, LinkedHashSet<String>> source) {
        var out = new LinkedHashMap<String, Set<String>>();
        source.forEach((key, value) -> out.put(key, Set.copyOf(value)));
        return Map.copyOf(out);
    }

    /**
     * A node that is missing or null, or a field that is absent or JSON null, gives null. Other
     * values go through asText, so the number 12 becomes 12, while an object or array becomes
     * empty text and then null after normalizing.
     */
    private static String textOrNull(JsonNode node, String field) {
        if (node == null || node.isMissingNode() || node.isNull()) {
            return null;
        }
        var value = node.get(field);
        return value == null || value.isNull() ? null : normalizeText(value.asText());
    }

    /**
     * Normalizes each candidate in turn, so callers may pass raw values; returns null when all
     * candidates are null or blank.
     */
    private static String firstNonBlank(String... values) {
        for (var value : values) {
            value = normalizeText(value);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Trims, and turns an empty result into null, so blank names and ids count as absent
     * everywhere.
     */
    private static String normalizeText(String value) {
        if (value == null) {
            return null;
        }
        value = value.trim();
        return value.isEmpty() ? null : value;
    }

    private record MetricSeed(String metricName, CategorySelection category) {}

    private record DimensionSeed(String dimensionName, CategorySelection category) {}

    /**
     * The category-to-names maps drive category expansion; the name-to-category maps give the
     * reverse lookup.
     */
    public record TenantSnapshot(
            Map<String, Set<String>> metricNamesByCategoryId,
            Map<String, Set<String>> dimensionNamesByCategoryId,
            Map<String, CategorySelection> metricCategoryByName,
            Map<String, CategorySelection> dimensionCategoryByName) {}
}
