/*
 * Keeps a per-tenant in-memory metric cache current and answers reads and exact-name lookups from
 * it. On application ready it loads persisted snapshots, rebuilds each tenant's search synonyms,
 * then starts a background thread that syncs every tenant once. After that first pass, a
 * one-minute poll re-syncs each tenant whose own interval has passed. Every sync goes through
 * syncTenantTracked: it takes the tenant's lock without waiting, opens a history record, runs the
 * workflow into a fresh RefreshContext, swaps the result into the shared MetricCacheState, and
 * closes the record as success, warning or failure. Read methods delegate to that same state
 * object.
 */
package com.renvanex.gateway.metric.service;

import com.renvanex.gateway.can.client.CanCategoryClient;
import com.renvanex.gateway.can.client.CanDimensionClient;
import com.renvanex.gateway.can.client.CanMetricClient;
import com.renvanex.gateway.can.service.DatasetCacheService;
import com.renvanex.gateway.category.service.ResourceCategorySnapshotService;
import com.renvanex.gateway.config.DbVendor;
import com.renvanex.gateway.config.GatewayProperties;
import com.renvanex.gateway.dimension.model.DimensionInfo;
import com.renvanex.gateway.dimension.service.DimensionDetailFetcher;
import com.renvanex.gateway.dimension.service.DimensionValueSampler;
import com.renvanex.gateway.llm.service.LlmConfigManager;
import com.renvanex.gateway.metric.model.MetricIndex;
import com.renvanex.gateway.metric.repository.MetricRepository;
import com.renvanex.gateway.scheduler.model.SyncFailureStage;
import com.renvanex.gateway.scheduler.model.SyncOutcome;
import com.renvanex.gateway.scheduler.model.SyncTrigger;
import com.renvanex.gateway.scheduler.service.DeltaComputer;
import com.renvanex.gateway.scheduler.service.SyncHistoryService;
import com.renvanex.gateway.synonym.service.SynonymJobManager;
import com.renvanex.gateway.synonym.service.SynonymService;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.renvanex.gateway.tenant.service.TenantService;
import com.renvanex.gateway.theme.service.ThemeMembershipRebuilder;
import com.renvanex.gateway.theme.service.ThemeResourceSnapshotCatalog;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Periodically fetches all metrics from CAN and caches them in memory per tenant.
 *
 * Cache structure: ConcurrentHashMap<tenantId, ConcurrentHashMap<metricCode, MetricIndex>>
 * Supports full-refresh (startup / scheduled) and single-metric replacement.
 */
@Service
public class MetricCacheService {

    private static final Logger log = LoggerFactory.getLogger(MetricCacheService.class);

    private final TenantService tenantService;
    private final MetricRepository metricRepository;
    private final GatewayProperties gatewayProperties;
    private final SyncHistoryService syncHistoryService;
    private final DataSource dataSource;
    private final MetricPostSyncHooks postSyncHooks;
    private final MetricSearchService metricSearchService;
    private final MetricSnapshotLoader snapshotLoader;
    private final MetricSyncWorkflow syncWorkflow;
    private final ResourceCategorySnapshotService categorySnapshotService;
    private final DatasetCacheService datasetCacheService;
    private final ThemeResourceSnapshotCatalog themeResourceSnapshotCatalog;
    /**
     * Created here rather than injected, so this service is the only writer of the cache, and all
     * reads see the same state.
     */
    private final MetricCacheState cacheState = new MetricCacheState();

    /** Seed a pre-built cache for a tenant directly (test use only). */
    public void seedForTest(String tenantId, List<MetricIndex> metrics) {
        cacheState.seedForTest(tenantId, metrics);
    }

    @Autowired
    public MetricCacheService(CanCategoryClient categoryClient, CanMetricClient metricClient,
                               CanDimensionClient dimensionClient,
                               TenantService tenantService,
                               MetricRepository metricRepository,
                               DimensionValueSampler sampler,
                               @Lazy SynonymService synonymService,
                               @Lazy MetricSearchService metricSearchService,
                               LlmConfigManager llmConfigManager,
                               GatewayProperties gatewayProperties,
                               SyncHistoryService syncHistoryService,
                               DataSource dataSource,
                               DimensionDetailFetcher detailFetcher,
                               ResourceCategorySnapshotService categorySnapshotService,
                               DatasetCacheService datasetCacheService,
                               @Lazy SynonymJobManager synonymJobManager,
                               @Lazy ThemeMembershipRebuilder themeMembershipRebuilder,
                               ThemeResourceSnapshotCatalog themeResourceSnapshotCatalog) {
        this.tenantService = tenantService;
        this.metricRepository = metricRepository;
        this.gatewayProperties = gatewayProperties;
        this.syncHistoryService = syncHistoryService;
        this.dataSource = dataSource;
        this.categorySnapshotService = categorySnapshotService;
        this.datasetCacheService = datasetCacheService;
        this.themeResourceSnapshotCatalog = themeResourceSnapshotCatalog;
        this.metricSearchService = metricSearchService;
        // Hooks, snapshot loader and workflow are plain objects built here rather than beans, so
        // they use the same clients, repository and snapshot catalog injected into this service.
        this.postSyncHooks = new MetricPostSyncHooks(synonymService, metricSearchService,
                llmConfigManager, synonymJobManager, themeMembershipRebuilder);
        this.snapshotLoader = new MetricSnapshotLoader(metricRepository, themeResourceSnapshotCatalog);
        this.syncWorkflow = new MetricSyncWorkflow(categoryClient, metricClient, dimensionClient, metricRepository,
                sampler, detailFetcher, categorySnapshotService, themeResourceSnapshotCatalog);
    }

    /**
     * Order matters: persisted snapshots first so reads return data at once, then the search index
     * per tenant, then the remote sync on its own thread so startup is not held up.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void onStartup() {
        // Returning here leaves firstRefreshDone false, so scheduledRefresh also stays idle for
        // the whole run in this mode.
        if (isOfflineCompactMode()) {
            log.info("Skipping metric cache startup in offline H2 maintenance mode");
            return;
        }
        // 0. Load persisted snapshots immediately so the UI has data without waiting for CAN
        loadFromH2();

        // 1. Rebuild the search index with synonyms for each tenant
        for (TenantConfig t : tenantService.getEffectiveTenants()) {
            // Each tenant is tried on its own, so one failing index build does not stop the rest.
            try {
                metricSearchService.reloadSynonyms(t.getId());
            } catch (Exception e) {
                log.warn("Initial search index build failed for tenant {}: {}", t.getId(), e.getMessage());
            }
        }
        // 2. Refresh metrics from CAN (runs in background, non-blocking)
        new Thread(this::refreshAll, "metric-sync-startup").start();
    }

    /**
     * fixedDelay starts the next run one minute after the previous run ends, so per-tenant
     * intervals are honoured only to about a minute's precision.
     */
    @Scheduled(fixedDelay = 60000L)
    public void scheduledRefresh() {
        if (isOfflineCompactMode()) {
            return;
        }
        // Until refreshAll has finished its startup pass, the poll does nothing, so no SCHEDULED
        // run starts before or alongside the STARTUP runs.
        if (!cacheState.isFirstRefreshDone()) {
            return;
        }
        long now = System.currentTimeMillis();
        long globalInterval = gatewayProperties.getCache().getRefreshIntervalMs();
        List<TenantConfig> tenants = tenantService.getEffectiveTenants();
        for (TenantConfig tenant : tenants) {
            long effectiveInterval = tenant.getEffectiveRefreshIntervalMs(globalInterval);
            long lastRefresh = cacheState.getLastRefreshTime(tenant.getId());
            // A tenant never refreshed has lastRefresh 0 and is synced at once; with a 300000 ms
            // interval and a last refresh at T, a tick at T+240000 skips it and the first tick at
            // or after T+300000 syncs it. Refresh time is recorded only on success, so a failing
            // tenant is retried on every tick.
            if (now - lastRefresh >= effectiveInterval) {
                syncTenantTracked(tenant.getId(), SyncTrigger.SCHEDULED);
            }
        }
    }

    /** Populate cache from H2 snapshots persisted by previous sync runs. */
    void loadFromH2() {
        List<TenantConfig> tenants = tenantService.getEffectiveTenants();
        for (TenantConfig tenant : tenants) {
            // A failed load for one tenant is logged and skipped; that tenant stays uncached until
            // a sync succeeds.
            try {
                snapshotLoader.loadTenantIntoState(tenant, cacheState);
            } catch (Exception e) {
                log.warn("Failed to load H2 cache for tenant {}: {}", tenant.getId(), e.getMessage());
            }
        }
    }

    /** Refresh all effective tenants sequentially, then mark the first refresh as done. */
    public void refreshAll() {
        List<TenantConfig> tenants = tenantService.getEffectiveTenants();
        // With no tenants the flag is never set, so scheduled refreshes stay off until refreshAll
        // runs again with tenants.
        if (tenants.isEmpty()) {
            log.warn("No tenants configured, skipping cache refresh");
            return;
        }

        for (TenantConfig tenant : tenants) {
            syncTenantTracked(tenant.getId(), SyncTrigger.STARTUP);
        }
        // Set even when some tenant syncs failed or were refused by the lock, because the
        // SyncResult of each call is ignored.
        cacheState.markFirstRefreshDone();
    }

    /** Refresh the in-memory cache for a single tenant; returns an error message or null on success. */
    public String refreshTenant(TenantConfig tenant) {
        // This public path takes no tenant lock and writes no sync history; syncTenantTracked is
        // the path that adds both.
        return refreshTenant(tenant, new MetricSyncWorkflow.RefreshContext());
    }

    /**
     * The syncing flag is set first and cleared in the finally block, so isSyncing is true for
     * exactly the span of this call, whatever the outcome.
     */
    private String refreshTenant(TenantConfig tenant, MetricSyncWorkflow.RefreshContext ctx) {
        String tenantId = tenant.getId();
        cacheState.markSyncing(tenantId);
        log.info("Starting metric cache refresh for tenant {}...", tenantId);

        try {
            String error = syncWorkflow.execute(tenant, ctx);
            // A workflow error returns before anything is replaced, so readers keep the previous
            // cache and the refresh time does not advance.
            if (error != null) {
                return error;
            }

            // Swap order: metrics and their derived maps first, then the refresh time, then the
            // theme snapshot built by the same run.
            cacheState.replaceTenantCache(tenantId, ctx.newCache);
            cacheState.recordRefreshTime(tenantId, System.currentTimeMillis());
            themeResourceSnapshotCatalog.replace(tenantId, ctx.newThemeSnapshot);

            log.info("Metric cache refreshed for tenant {}: {} metrics loaded", tenantId, ctx.newCache.size());
            // The dataset refresh cannot fail the metric sync; any status other than SUCCESS is
            // only logged.
            DatasetCacheService.RefreshStatus datasetRefreshStatus =
                        datasetCacheService.refreshTenantFailSoft(tenant);
            if (datasetRefreshStatus != DatasetCacheService.RefreshStatus.SUCCESS) {
                log.warn("Dataset cache refresh finished with status={} for tenant {} after metric sync success",
                        datasetRefreshStatus, tenantId);
            }
            // Hooks receive the newly swapped metrics and run last, after every cache has been
            // updated.
            postSyncHooks.run(tenantId, tenant, ctx.newCache.values());
            return null;
        } catch (Exception e) {
            log.error("Failed to refresh metric cache for tenant {}", tenantId, e);
            // Null means success to callers, so a failure always yields text; an exception with no
            // message gives its class name, such as "NullPointerException".
            return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        } finally {
            cacheState.markSyncFinished(tenantId);
        }
    }

    /**
     * Replace a single metric in the in-memory cache for a tenant.
     */
    public void replaceMetric(String tenantId, MetricIndex idx) {
        // No-op when the tenant has no cache yet or the metric code is null; the state rebuilds
        // the derived maps after the put.
        cacheState.replaceMetric(tenantId, idx);
    }

    public Collection<MetricIndex> getAllMetrics(String tenantId) {
        return cacheState.getAllMetrics(tenantId);
    }

    public MetricIndex getMetric(String tenantId, String metricCode) {
        return cacheState.getMetric(tenantId, metricCode);
    }

    public MetricIndex getMetricByName(String tenantId, String metricName) {
        return cacheState.getMetricByName(tenantId, metricName);
    }

    public int size(String tenantId) {
        return cacheState.size(tenantId);
    }

    /** Distinct dimensions across all cached metrics of a tenant. */
    public List<DimensionInfo> getDistinctDimensions(String tenantId) {
        return cacheState.getDistinctDimensions(tenantId);
    }

    /** Count of distinct dimension names. */
    public int countDistinctDimensions(String tenantId) {
        return cacheState.countDistinctDimensions(tenantId);
    }

    public int totalSize() {
        return cacheState.totalSize();
    }

    public long getLastRefreshTime(String tenantId) {
        return cacheState.getLastRefreshTime(tenantId);
    }

    public Set<String> getCachedTenantIds() {
        return cacheState.getCachedTenantIds();
    }

    public boolean isSyncing(String tenantId) {
        return cacheState.isSyncing(tenantId);
    }

    public boolean isFirstRefreshDone() {
        return cacheState.isFirstRefreshDone();
    }

    // ── Sync orchestration ──────────────────────────────────────────

    /** Result of a sync attempt: either "not started" or "ran and outcome". */
    public record SyncResult(boolean started, boolean success, String error) {
        /**
         * The reason travels in the error field, with started and success both false.
         */
        public static SyncResult notStarted(String reason) {
            return new SyncResult(false, false, reason);
        }
        public static SyncResult ok() { return new SyncResult(true, true, null); }
        public static SyncResult failed(String error) { return new SyncResult(true, false, error); }
    }

    /**
     * Public entry point: syncs the tenant, tagged as a {@link SyncTrigger#MANUAL} run.
     */
    public SyncResult syncTenant(String tenantId) {
        return syncTenantTracked(tenantId, SyncTrigger.MANUAL);
    }

    /**
     * Records the run in the sync history before refreshing, then updates it with failure
     * details or the outcome and an optional {@link SyncHistoryService.SyncWarning} on
     * completion. Snapshot of previous state is captured before refresh for delta
     * computation.
     */
    public SyncResult syncTenantTracked(String tenantId, SyncTrigger trigger) {
        // An unknown tenant returns before the lock or any history record is touched.
        TenantConfig tenant = tenantService.findTenant(tenantId);
        if (tenant == null) {
            return SyncResult.notStarted("Tenant not found");
        }
        ReentrantLock lock = cacheState.lockForTenant(tenantId);
        // tryLock does not wait: a second caller while a sync runs gets notStarted at once instead
        // of queueing behind it.
        if (!lock.tryLock()) {
            log.info("Sync already in progress for tenant {}", tenantId);
            return SyncResult.notStarted("Sync already in progress");
        }
        try {
            // Opened inside the try so the finally block releases the lock even if opening the
            // history record throws.
            SyncHistoryService.SyncHandle handle =
                    syncHistoryService.begin(tenantId, trigger);
            // Read from the repository before the refresh runs, so the delta compares against what
            // was persisted before this run.
            Map<String, DeltaComputer.MetricKey> oldSnapshot =
                    loadSnapshot(tenantId);
            MetricSyncWorkflow.RefreshContext ctx = new MetricSyncWorkflow.RefreshContext();
            String error;
            try {
                error = refreshTenant(tenant, ctx);
            } catch (Exception e) {
                syncHistoryService.recordFailed(handle, ctx.stage,
                        e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                return SyncResult.failed(e.getMessage());
            }
            if (error != null) {
                // ctx.stage is whatever the workflow left in the context when it stopped, so the
                // history shows where the run ended.
                syncHistoryService.recordFailed(handle, ctx.stage, error);
                return SyncResult.failed(error);
            }
            // Bundles old and new metric snapshots, old and new dimension snapshots and sampling
            // stats for the history record.
            SyncOutcome outcome =
                    new SyncOutcome(oldSnapshot, ctx.newSnapshot,
                            ctx.dimSnapshotOld, ctx.dimSnapshotNew, ctx.samplingStats);
            // The warning is null when no dimension batch or detail fetch failed.
            syncHistoryService.recordSuccess(handle, tenantId, outcome, buildWarning(ctx));
            return SyncResult.ok();
        } finally {
            lock.unlock();
        }
    }

    private Map<String, DeltaComputer.MetricKey> loadSnapshot(String tenantId) {
        try {
            // Keyed by metric name; if two rows share a name the merge function keeps the first.
            // Any failure yields an empty map, so the sync still runs and the old side of the
            // delta is empty.
            return metricRepository.loadMetricKeysByTenant(tenantId).stream()
                    .collect(Collectors.toMap(
                            MetricRepository.MetricKeySnapshot::metricName,
                            s -> new DeltaComputer.MetricKey(s.displayName(), s.type()),
                            (a, b) -> a));
        } catch (Exception e) {
            log.warn("Failed to load old snapshot for tenant {}: {}", tenantId, e.getMessage());
            return Map.of();
        }
    }

    /**
     * Clears this tenant from the metric state, theme snapshots, category snapshots and dataset
     * cache, so all four read as empty until the next sync.
     */
    public void evictTenant(String tenantId) {
        cacheState.evictTenant(tenantId);
        themeResourceSnapshotCatalog.evictTenant(tenantId);
        categorySnapshotService.evictTenant(tenantId);
        datasetCacheService.evictTenant(tenantId);
        log.info("Evicted cache for tenant {}", tenantId);
    }

    static String summarizeFailures(List<String> failures) {
        // At most five messages are kept: seven failures give "f1; f2; f3; f4; f5; and 2 more".
        if (failures.size() <= 5) {
            return String.join("; ", failures);
        }
        return String.join("; ", failures.subList(0, 5))
                + "; and " + (failures.size() - 5) + " more";
    }

    /**
     * Returns null when both failure lists are null or empty. Batch failures are counted against
     * the total batches and trimmed by summarizeFailures; detail failures are all listed. When
     * both are present they are joined with "; ". The stage is always FETCH_DIMENSIONS.
     */
    private static SyncHistoryService.SyncWarning buildWarning(
            MetricSyncWorkflow.RefreshContext ctx) {
        boolean hasBatchFailures = ctx.dimensionFailures != null && !ctx.dimensionFailures.isEmpty();
        boolean hasDetailFailures = ctx.dimDetailFailures != null && !ctx.dimDetailFailures.isEmpty();
        if (!hasBatchFailures && !hasDetailFailures) return null;

        var msg = new StringBuilder();
        if (hasBatchFailures) {
            // Three of twenty failed batches would read "3/20 dimension batches failed: …".
            msg.append(ctx.dimensionFailures.size()).append('/').append(ctx.dimensionTotalBatches)
               .append(" dimension batches failed: ")
               .append(summarizeFailures(ctx.dimensionFailures));
        }
        if (hasDetailFailures) {
            if (msg.length() > 0) msg.append("; ");
            msg.append(ctx.dimDetailFailures.size()).append(" of ").append(ctx.dimDetailTotalCount)
               .append(" dim detail fetches failed: ")
               .append(String.join(", ", ctx.dimDetailFailures));
        }
        return new SyncHistoryService.SyncWarning(
                SyncFailureStage.FETCH_DIMENSIONS, msg.toString());
    }

    List<DimensionInfo> parseDimensions(JsonNode dimArray) {
        return syncWorkflow.parseDimensions(dimArray);
    }

    // ── Exact-name lookups ───────────────────────────────────────────────────

    public record MetricNameLookup(
            Map<String, MetricIndex> metricByName,
            Map<String, String> dimDisplayByName
    ) {}

    public record MetricExactEntry(String metricName, String displayName) {}

    public record DimensionExactEntry(String dimensionName, String displayName) {}

    /**
     * The display-name maps go from a display name to every code-level name that uses it, because
     * one display name can belong to several metrics or dimensions.
     */
    public record MetricDimensionExactIndex(
            Map<String, MetricExactEntry> metricsByName,
            Map<String, Set<String>> metricDisplayNames,
            Map<String, DimensionExactEntry> dimensionsByName,
            Map<String, Set<String>> dimensionDisplayNames
    ) {}

    public MetricNameLookup lookupByName(String tenantId) {
        // Returns the maps precomputed on the last cache change; for an uncached tenant both are
        // empty.
        MetricCacheState.LookupMaps maps = cacheState.lookupByName(tenantId);
        return new MetricNameLookup(maps.metricByName(), maps.dimDisplayByName());
    }

    /**
     * Built fresh on every call from the current cache. Entries with a null name are skipped,
     * blank display names are left out of the reverse maps, and a repeated name keeps the last
     * entry. Two metrics "a" and "b" both shown as "Sales" give metricDisplayNames {"Sales"=[a,
     * b]}.
     */
    public MetricDimensionExactIndex buildExactIndex(String tenantId) {
        Map<String, MetricExactEntry> metricsByName = new LinkedHashMap<>();
        Map<String, Set<String>> metricDisplayNames = new LinkedHashMap<>();
        for (MetricIndex metric : getAllMetrics(tenantId)) {
            if (metric.metricName() == null) {
                continue;
            }
            metricsByName.put(metric.metricName(), new MetricExactEntry(metric.metricName(), metric.displayName()));
            if (metric.displayName() != null && !metric.displayName().isBlank()) {
                metricDisplayNames.computeIfAbsent(metric.displayName(), ignored -> new LinkedHashSet<>())
                        .add(metric.metricName());
            }
        }

        Map<String, DimensionExactEntry> dimensionsByName = new LinkedHashMap<>();
        Map<String, Set<String>> dimensionDisplayNames = new LinkedHashMap<>();
        for (DimensionInfo dimension : getDistinctDimensions(tenantId)) {
            if (dimension.dimName() == null) {
                continue;
            }
            dimensionsByName.put(dimension.dimName(), new DimensionExactEntry(dimension.dimName(), dimension.displayName()));
            if (dimension.displayName() != null && !dimension.displayName().isBlank()) {
                dimensionDisplayNames.computeIfAbsent(dimension.displayName(), ignored -> new LinkedHashSet<>())
                        .add(dimension.dimName());
            }
        }

        return new MetricDimensionExactIndex(metricsByName, metricDisplayNames, dimensionsByName, dimensionDisplayNames);
    }

    private boolean isOfflineCompactMode() {
        // True only when the property is set and the DataSource is H2; either alone leaves normal
        // startup and polling on.
        return gatewayProperties.getH2().isOfflineCompactMode() && DbVendor.isH2(dataSource);
    }
}
