/*
 * Holds each tenant's metrics keyed by metric code, together with maps derived from them: metric
 * by name, dimension display names, and one merged entry per distinct dimension. It also keeps
 * refresh times, per-tenant locks, the set of tenants being synced and a first-refresh flag. All
 * maps are concurrent, and each write that changes a tenant's metrics rebuilds the derived maps
 * from that tenant's whole bucket. Reads for an unknown tenant return null, zero or empty results
 * rather than failing.
 */
package com.renvanex.gateway.metric.service;

import com.renvanex.gateway.dimension.model.DimensionAttributes;
import com.renvanex.gateway.dimension.model.DimensionInfo;
import com.renvanex.gateway.metric.model.MetricIndex;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/** In-memory metric cache and derived lookup maps per tenant. */
final class MetricCacheState {

    /**
     * Outer key is the tenant id, inner key the metric code.
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, MetricIndex>> tenantCaches = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, LookupMaps> tenantLookupMaps = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, List<DimensionInfo>> tenantDistinctDimensions = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds of the last successful refresh; absence reads as 0.
     */
    private final ConcurrentHashMap<String, Long> tenantLastRefreshTime = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ReentrantLock> tenantLocks = new ConcurrentHashMap<>();
    private final Set<String> syncingTenantIds = ConcurrentHashMap.newKeySet();
    /**
     * volatile so the scheduler thread sees the flag set by the startup thread.
     */
    private volatile boolean firstRefreshDone = false;

    record LookupMaps(Map<String, MetricIndex> metricByName, Map<String, String> dimDisplayByName) {}

    private static final LookupMaps EMPTY_LOOKUP = new LookupMaps(Map.of(), Map.of());

    /**
     * The given map itself becomes the tenant's bucket, not a copy. The bucket swap comes before
     * the rebuild, so a reader can briefly see new metrics with the previous lookup maps.
     */
    void replaceTenantCache(String tenantId, ConcurrentHashMap<String, MetricIndex> cache) {
        tenantCaches.put(tenantId, cache);
        refreshDerivedState(tenantId, cache.values());
    }

    void recordRefreshTime(String tenantId, long refreshTime) {
        tenantLastRefreshTime.put(tenantId, refreshTime);
    }

    ReentrantLock lockForTenant(String tenantId) {
        // computeIfAbsent gives every concurrent caller the same lock object for a tenant.
        return tenantLocks.computeIfAbsent(tenantId, ignored -> new ReentrantLock());
    }

    /**
     * A set, not a counter: two marks followed by one finish leave the tenant not syncing.
     */
    void markSyncing(String tenantId) {
        syncingTenantIds.add(tenantId);
    }

    void markSyncFinished(String tenantId) {
        syncingTenantIds.remove(tenantId);
    }

    boolean isSyncing(String tenantId) {
        return syncingTenantIds.contains(tenantId);
    }

    boolean isFirstRefreshDone() {
        return firstRefreshDone;
    }

    void markFirstRefreshDone() {
        firstRefreshDone = true;
    }

    /**
     * Never creates a tenant bucket. Each call rebuilds every derived map from the full bucket, so
     * the cost grows with the tenant's metric count.
     */
    void replaceMetric(String tenantId, MetricIndex idx) {
        if (idx.metricCode() == null) {
            return;
        }
        ConcurrentHashMap<String, MetricIndex> bucket = tenantCaches.get(tenantId);
        if (bucket == null) {
            return;
        }
        bucket.put(idx.metricCode(), idx);
        refreshDerivedState(tenantId, bucket.values());
    }

    /** Seed a pre-built cache for a tenant directly (test use only). */
    void seedForTest(String tenantId, List<MetricIndex> metrics) {
        ConcurrentHashMap<String, MetricIndex> bucket =
                tenantCaches.computeIfAbsent(tenantId, ignored -> new ConcurrentHashMap<>());
        // The existing bucket is cleared and refilled rather than replaced, so holders of its
        // values view see the seeded metrics.
        bucket.clear();
        for (MetricIndex metric : metrics) {
            bucket.put(metric.metricCode(), metric);
        }
        refreshDerivedState(tenantId, bucket.values());
    }

    Collection<MetricIndex> getAllMetrics(String tenantId) {
        ConcurrentHashMap<String, MetricIndex> cache = tenantCaches.get(tenantId);
        if (cache == null) {
            return List.of();
        }
        // A live view of the map's values: puts made later by replaceMetric show up to a caller
        // still holding it.
        return cache.values();
    }

    MetricIndex getMetric(String tenantId, String metricCode) {
        ConcurrentHashMap<String, MetricIndex> cache = tenantCaches.get(tenantId);
        if (cache == null) {
            return null;
        }
        return cache.get(metricCode);
    }

    MetricIndex getMetricByName(String tenantId, String metricName) {
        ConcurrentHashMap<String, MetricIndex> cache = tenantCaches.get(tenantId);
        if (cache == null) {
            return null;
        }
        // Linear scan over all metrics; if several share the name, whichever the map yields first
        // is returned.
        return cache.values().stream()
                .filter(metric -> metricName.equals(metric.metricName()))
                .findFirst()
                .orElse(null);
    }

    int size(String tenantId) {
        ConcurrentHashMap<String, MetricIndex> cache = tenantCaches.get(tenantId);
        return cache != null ? cache.size() : 0;
    }

    int totalSize() {
        // Sums metric counts across every cached tenant.
        return tenantCaches.values().stream().mapToInt(ConcurrentHashMap::size).sum();
    }

    long getLastRefreshTime(String tenantId) {
        // 0 for a tenant never refreshed, which makes any interval count as elapsed in
        // scheduledRefresh.
        return tenantLastRefreshTime.getOrDefault(tenantId, 0L);
    }

    Set<String> getCachedTenantIds() {
        // Live key view, so it follows later caches and evictions.
        return tenantCaches.keySet();
    }

    List<DimensionInfo> getDistinctDimensions(String tenantId) {
        return tenantDistinctDimensions.getOrDefault(tenantId, List.of());
    }

    int countDistinctDimensions(String tenantId) {
        return tenantDistinctDimensions.getOrDefault(tenantId, List.of()).size();
    }

    LookupMaps lookupByName(String tenantId) {
        return tenantLookupMaps.getOrDefault(tenantId, EMPTY_LOOKUP);
    }

    void evictTenant(String tenantId) {
        tenantCaches.remove(tenantId);
        tenantLookupMaps.remove(tenantId);
        tenantDistinctDimensions.remove(tenantId);
        tenantLastRefreshTime.remove(tenantId);
        // The tenant's lock entry is dropped too; the syncing set and the first-refresh flag are
        // left as they are.
        tenantLocks.remove(tenantId);
    }

    /**
     * Metric by name keeps the last metric with a given name. Display names keep the first
     * non-null one, since putIfAbsent replaces an existing null value. Distinct dimensions are
     * merged field by field across every metric that has that dimension.
     */
    private void refreshDerivedState(String tenantId, Collection<MetricIndex> metrics) {
        Map<String, MetricIndex> byName = new LinkedHashMap<>();
        Map<String, String> dimDisplay = new LinkedHashMap<>();
        Map<String, DimensionInfo> distinct = new LinkedHashMap<>();

        for (MetricIndex metric : metrics) {
            if (metric.metricName() != null) {
                byName.put(metric.metricName(), metric);
            }
            if (metric.dimensions() == null) {
                continue;
            }
            for (DimensionInfo dim : metric.dimensions()) {
                if (dim.dimName() == null) {
                    continue;
                }
                distinct.merge(dim.dimName(), dim, MetricCacheState::mergeDimensions);
                dimDisplay.putIfAbsent(dim.dimName(), dim.displayName());
            }
        }
        // byName can be copied with Map.copyOf because its keys and values are non-null, but
        // dimDisplay may hold null display names, which Map.copyOf rejects, so it is wrapped as
        // unmodifiable instead.
        tenantLookupMaps.put(tenantId, new LookupMaps(Map.copyOf(byName), Collections.unmodifiableMap(dimDisplay)));
        tenantDistinctDimensions.put(tenantId, List.copyOf(distinct.values()));
    }

    /**
     * Keeps the existing value for each field unless it is null, empty or blank, in which case the
     * incoming one is used; the name always comes from existing. An existing dimension with no
     * display name merged with one shown as "Region" yields "Region". Attributes with no groups
     * count as empty, so the incoming attributes, possibly null, replace them.
     */
    private static DimensionInfo mergeDimensions(DimensionInfo existing, DimensionInfo incoming) {
        String displayName = existing.displayName() != null
                ? existing.displayName() : incoming.displayName();
        String description = existing.description() != null
                ? existing.description() : incoming.description();
        String dataType = existing.dataType() != null
                ? existing.dataType() : incoming.dataType();
        List<String> sampleValues = existing.sampleValues() != null && !existing.sampleValues().isEmpty()
                ? existing.sampleValues() : incoming.sampleValues();
        DimensionAttributes attrs = existing.attributes() != null && !existing.attributes().groups().isEmpty()
                ? existing.attributes() : incoming.attributes();
        String rawJson = existing.rawJson() != null && !existing.rawJson().isBlank()
                ? existing.rawJson() : incoming.rawJson();
        String descText = existing.descText() != null && !existing.descText().isBlank()
                ? existing.descText() : incoming.descText();
        return new DimensionInfo(existing.dimName(), displayName, description, dataType,
                sampleValues, attrs, rawJson, descText);
    }
}
