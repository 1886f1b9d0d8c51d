/*
 * Keeps per-tenant category snapshots in the database and in an in-memory cache keyed by tenant
 * and type. A write first normalizes or filters the incoming JSON array, stores one row per
 * category with its list position as sort order, then puts the same list in the cache. A read
 * serves from the cache and loads from the repository on a miss. Metric snapshots apply the
 * tenant's category filters, and other types keep every category with an id. evictTenant drops all
 * cached types of a tenant, so the next read reloads them from storage.
 */
package com.renvanex.gateway.category.service;

import com.renvanex.gateway.category.model.ResourceCategory;
import com.renvanex.gateway.category.model.ResourceCategoryType;
import com.renvanex.gateway.category.repository.ResourceCategoryRepository;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ResourceCategorySnapshotService {

    private static final Logger log = LoggerFactory.getLogger(ResourceCategorySnapshotService.class);

    private final ResourceCategoryRepository repository;
    private final ObjectMapper objectMapper;
    /**
     * Values are immutable lists; an entry is replaced on each write and filled lazily on a read
     * miss.
     */
    private final Map<CacheKey, List<JsonNode>> cache = new ConcurrentHashMap<>();

    public ResourceCategorySnapshotService(ResourceCategoryRepository repository, ObjectMapper objectMapper) {
        this.repository = repository;
        this.objectMapper = objectMapper;
    }

    /**
     * Without configured category names, every category with an id is returned. Otherwise only the
     * matched categories and their descendants are returned, through the resolver.
     */
    public List<JsonNode> effectiveMetricCategories(TenantConfig tenant, JsonNode categories) {
        if (tenant.getCategoryNames() == null || tenant.getCategoryNames().isEmpty()) {
            return normalize(categories);
        }
        return ResourceCategoryFilterResolver.retainResolvedAndDescendants(categories, tenant.getCategoryNames());
    }

    public void replaceMetricSnapshot(TenantConfig tenant, JsonNode categories, long syncedAt) {
        replaceSnapshotInternal(
                tenant.getId(),
                ResourceCategoryType.METRIC,
                effectiveMetricCategories(tenant, categories),
                syncedAt
        );
    }

    public void replaceSnapshot(String tenantId, ResourceCategoryType categoryType, JsonNode categories, long syncedAt) {
        replaceSnapshotInternal(tenantId, categoryType, normalize(categories), syncedAt);
    }

    public List<JsonNode> listCategories(String tenantId, ResourceCategoryType categoryType) {
        CacheKey key = new CacheKey(tenantId, categoryType);
        // The load runs inside computeIfAbsent, so other callers for the same key wait for it. An
        // empty result is cached too, so a missing snapshot stays empty until a write or an
        // eviction.
        return cache.computeIfAbsent(key, ignored -> loadFromRepository(tenantId, categoryType));
    }

    public void evictTenant(String tenantId) {
        cache.keySet().removeIf(key -> key.tenantId().equals(tenantId));
    }

    private void replaceSnapshotInternal(String tenantId, ResourceCategoryType categoryType,
                                         List<JsonNode> categories, long syncedAt) {
        List<ResourceCategory> rows = new ArrayList<>(categories.size());
        // The list is already stripped of entries without an id, so i is the final position. For
        // example, [A, B, C] gets sort orders 0, 1 and 2, which the repository's ORDER BY uses to
        // restore the order.
        for (int i = 0; i < categories.size(); i++) {
            JsonNode category = categories.get(i);
            String categoryId = textOrNull(category, "id");
            if (categoryId == null || categoryId.isBlank()) {
                continue;
            }
            rows.add(new ResourceCategory(
                    tenantId,
                    categoryType,
                    categoryId,
                    textOrNull(category, "name"),
                    textOrNull(category, "parentId"),
                    i,
                    category.toString(),
                    syncedAt
            ));
        }
        repository.replaceForTenantAndType(tenantId, categoryType, rows);
        // The cache is updated only after the database write returns; if the write throws, the old
        // cache entry stays.
        cache.put(new CacheKey(tenantId, categoryType), List.copyOf(categories));
    }

    private List<JsonNode> loadFromRepository(String tenantId, ResourceCategoryType categoryType) {
        List<JsonNode> loaded = new ArrayList<>();
        for (ResourceCategory category : repository.findByTenantAndType(tenantId, categoryType)) {
            loaded.add(parse(category));
        }
        return List.copyOf(loaded);
    }

    private JsonNode parse(ResourceCategory category) {
        try {
            return objectMapper.readTree(category.rawJson());
        } catch (Exception e) {
            // A row whose raw_json fails to parse is logged rather than dropped, and a minimal
            // node is built from its stored columns.
            log.warn("Failed to parse category snapshot [tenant={}, type={}, categoryId={}]: {}",
                    category.tenantId(), category.categoryType(), category.categoryId(), e.getMessage());
            ObjectNode fallback = objectMapper.createObjectNode();
            fallback.put("id", category.categoryId());
            fallback.put("name", category.name());
            // Root categories keep a parentId field that holds an explicit JSON null.
            if (category.parentId() == null) {
                fallback.putNull("parentId");
            } else {
                fallback.put("parentId", category.parentId());
            }
            return fallback;
        }
    }

    /**
     * Drops entries without an id and deep-copies the rest, so later changes to the caller's JSON
     * do not reach the stored rows or cached nodes.
     */
    private List<JsonNode> normalize(JsonNode categories) {
        if (categories == null || !categories.isArray()) {
            return List.of();
        }
        List<JsonNode> normalized = new ArrayList<>();
        for (JsonNode category : categories) {
            String categoryId = textOrNull(category, "id");
            if (categoryId == null || categoryId.isBlank()) {
                continue;
            }
            normalized.add(category.deepCopy());
        }
        return List.copyOf(normalized);
    }

    private String textOrNull(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value != null && !value.isNull() ? value.asText() : null;
    }

    private record CacheKey(String tenantId, ResourceCategoryType categoryType) {
    }
}
