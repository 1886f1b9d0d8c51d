/*
 * Keeps an in-memory index, keyed by tenant id and then theme id, of the metric, dimension and
 * dataset names attached to each theme. loadAll rebuilds everything from one repository snapshot
 * after construction, and the DependsOn annotation orders it after the metricCacheService bean.
 * reload, evict and evictTenant patch one theme or one tenant, while resolveTheme and listByTenant
 * read the cache without locking.
 */
package com.renvanex.gateway.theme.service;

import com.renvanex.gateway.theme.model.DataTheme;
import com.renvanex.gateway.theme.model.ThemeIndex;
import com.renvanex.gateway.theme.repository.DataThemeRepository;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

/** 全量主题资产索引内存缓存。 */
@Service
@DependsOn("metricCacheService")
public class DataThemeCacheService {
    private static final Logger log = LoggerFactory.getLogger(DataThemeCacheService.class);

    private final DataThemeRepository repo;
    /**
     * The nested concurrent maps let readers proceed while single themes are replaced.
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<Long, ThemeIndex>> cache = new ConcurrentHashMap<>();

    public DataThemeCacheService(DataThemeRepository repo) {
        this.repo = repo;
    }

    /**
     * Synchronized so that two full reloads cannot interleave. Clearing first means concurrent
     * readers can miss themes until the loop adds them back.
     */
    @PostConstruct
    public synchronized void loadAll() {
        cache.clear();
        DataThemeRepository.BootstrapSnapshot snap = repo.loadAll();
        for (DataTheme t : snap.themes()) {
            // Themes with no linked names get empty sets instead of being skipped.
            Set<String> metrics = snap.metricNamesByTheme().getOrDefault(t.id(),
                    Set.<String>of());
            Set<String> dims = snap.dimNamesByTheme().getOrDefault(t.id(),
                    Set.<String>of());
            Set<String> datasets = snap.datasetNamesByTheme().getOrDefault(t.id(),
                    Set.<String>of());
            cache.computeIfAbsent(t.tenantId(), k -> new ConcurrentHashMap<>())
                    .put(t.id(), toIndex(t, metrics, dims, datasets));
        }
        log.info("DataThemeCache loaded {} themes across {} tenants",
                snap.themes().size(), cache.size());
    }

    /**
     * If the theme no longer exists or now belongs to another tenant, the entry under the given
     * tenant is evicted instead of being refreshed.
     */
    public void reload(String tenantId, long themeId) {
        DataTheme t = repo.findById(themeId);
        if (t == null || !Objects.equals(t.tenantId(), tenantId)) {
            evict(tenantId, themeId);
            return;
        }
        Set<String> metrics = new HashSet<>(repo.findMetricNames(themeId));
        Set<String> dims = new HashSet<>(repo.findDimNames(themeId));
        Set<String> datasets = new HashSet<>(repo.findDatasetNames(themeId));
        cache.computeIfAbsent(tenantId, k -> new ConcurrentHashMap<>())
                .put(themeId, toIndex(t, metrics, dims, datasets));
    }

    public void evict(String tenantId, long themeId) {
        ConcurrentHashMap<Long, ThemeIndex> bucket = cache.get(tenantId);
        if (bucket != null) {
            bucket.remove(themeId);
        }
    }

    public void evictTenant(String tenantId) {
        cache.remove(tenantId);
    }

    /**
     * Returns null when the tenant or theme is not cached; CatalogBrowseService treats that as an
     * empty theme.
     */
    public ThemeIndex resolveTheme(String tenantId, long themeId) {
        ConcurrentHashMap<Long, ThemeIndex> bucket = cache.get(tenantId);
        return bucket == null ? null : bucket.get(themeId);
    }

    /**
     * Returns a new list, so callers may modify it without affecting the cache.
     */
    public List<ThemeIndex> listByTenant(String tenantId) {
        ConcurrentHashMap<Long, ThemeIndex> bucket = cache.get(tenantId);
        if (bucket == null) {
            return List.of();
        }
        return new ArrayList<>(bucket.values());
    }

    /**
     * Set.copyOf stores immutable copies and throws NullPointerException if any name is null.
     */
    private ThemeIndex toIndex(DataTheme t, Set<String> metrics, Set<String> dims, Set<String> datasets) {
        return new ThemeIndex(t.id(), t.tenantId(), t.name(), t.description(),
                Set.copyOf(metrics), Set.copyOf(dims), Set.copyOf(datasets), t.updatedAt());
    }
}
