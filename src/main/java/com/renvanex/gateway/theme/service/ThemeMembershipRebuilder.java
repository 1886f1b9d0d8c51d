/*
 * Recomputes the stored metric and dimension membership of themes from each theme's saved
 * selection spec, expanding selected categories through the tenant's cached resource snapshot. A
 * single rebuild replaces both membership lists inside one transaction and then reloads the theme
 * cache. When an enclosing transaction is active, the reload is put off until commit. The
 * tenant-wide rebuild runs the single rebuild for each theme that has a spec and tallies the
 * outcomes instead of stopping at the first failure.
 */
package com.renvanex.gateway.theme.service;

import com.renvanex.gateway.shared.exception.GatewayNotFoundException;
import com.renvanex.gateway.theme.model.DataTheme;
import com.renvanex.gateway.theme.model.ThemeSelectionSpec;
import com.renvanex.gateway.theme.repository.DataThemeRepository;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class ThemeMembershipRebuilder {

    private static final Logger log = LoggerFactory.getLogger(ThemeMembershipRebuilder.class);

    private final DataThemeRepository repo;
    private final ThemeSelectionSpecCodec codec;
    private final ThemeResourceSnapshotCatalog snapshotCatalog;
    private final DataThemeCacheService cache;
    private final TransactionTemplate transactionTemplate;

    public ThemeMembershipRebuilder(DataThemeRepository repo,
                                    ThemeSelectionSpecCodec codec,
                                    ThemeResourceSnapshotCatalog snapshotCatalog,
                                    DataThemeCacheService cache,
                                    TransactionTemplate transactionTemplate) {
        this.repo = repo;
        this.codec = codec;
        this.snapshotCatalog = snapshotCatalog;
        this.cache = cache;
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * Throws GatewayNotFoundException for an unknown id. A theme without a selection spec is left
     * as is, and the cache is not reloaded. The reload comes after the template call, so it sees
     * the replaced membership once that transaction is done.
     */
    public void rebuildTheme(long themeId) {
        var theme = requireTheme(themeId);
        if (theme.selectionSpec() == null || theme.selectionSpec().isBlank()) {
            return;
        }

        transactionTemplate.executeWithoutResult(status -> rebuildThemeInternal(theme));
        reloadCacheAfterCommit(theme.tenantId(), themeId);
    }

    /**
     * Each theme is rebuilt on its own through rebuildTheme, which reads the theme again by id, so
     * a failing theme is counted and logged while the remaining themes still run.
     */
    public TenantRebuildSummary rebuildTenant(String tenantId) {
        var rebuiltThemeCount = 0;
        var skippedLegacyThemeCount = 0;
        var failedThemeCount = 0;

        for (var theme : repo.findByTenantWithSelectionSpec(tenantId)) {
            // Themes without a spec are counted as skipped legacy themes and never touched.
            if (theme.selectionSpec() == null || theme.selectionSpec().isBlank()) {
                skippedLegacyThemeCount++;
                continue;
            }

            try {
                rebuildTheme(theme.id());
                rebuiltThemeCount++;
            } catch (Exception ex) {
                failedThemeCount++;
                log.warn("Failed to rebuild theme {} for tenant {} [selectionSpecPresent={}]: {}",
                        theme.id(),
                        tenantId,
                        theme.selectionSpec() != null && !theme.selectionSpec().isBlank(),
                        ex.getMessage());
            }
        }

        var summary = new TenantRebuildSummary(
                rebuiltThemeCount,
                skippedLegacyThemeCount,
                failedThemeCount
        );
        log.info("Theme membership rebuild summary [tenantId={}, trigger=SYNC_REBUILD, rebuiltThemeCount={}, skippedLegacyThemeCount={}, failedThemeCount={}]",
                tenantId,
                summary.rebuiltThemeCount(),
                summary.skippedLegacyThemeCount(),
                summary.failedThemeCount());
        return summary;
    }

    /**
     * Direct names come first in their given order, then each selected category's members from the
     * snapshot; the LinkedHashSet drops repeats while keeping first position. Example: direct a, b
     * plus a category holding b, c yields a, b, c. A category missing from the snapshot adds
     * nothing, so with no snapshot loaded only direct names survive.
     */
    private Set<String> expand(ThemeSelectionSpec.Bucket bucket, Map<String, Set<String>> namesByCategoryId) {
        var expanded = new LinkedHashSet<>(bucket.direct());
        for (var category : bucket.categories()) {
            for (var name : namesByCategoryId.getOrDefault(category.categoryId(), Set.of())) {
                expanded.add(name);
            }
        }
        return expanded;
    }

    private DataTheme requireTheme(long themeId) {
        var theme = repo.findById(themeId);
        // The repository returns null for an unknown id, which is turned into a not-found
        // exception here.
        if (theme == null) {
            throw new GatewayNotFoundException("theme not found");
        }
        return theme;
    }

    /**
     * Runs inside the template's transaction, so if replacing dimensions fails, the metric
     * replacement is rolled back with it.
     */
    private void rebuildThemeInternal(DataTheme theme) {
        var spec = codec.decodeOrEmpty(theme.selectionSpec());
        var snapshot = snapshotCatalog.load(theme.tenantId());
        repo.replaceMetrics(theme.id(), expand(spec.metrics(), snapshot.metricNamesByCategoryId()));
        repo.replaceDimensions(theme.id(), expand(spec.dimensions(), snapshot.dimensionNamesByCategoryId()));
    }

    /**
     * When a transaction with synchronization is still active, for example an outer one the
     * template joined, the reload is registered to run after commit. The cache therefore never
     * loads uncommitted rows, and the reload is skipped on rollback. Otherwise the work has
     * already committed, and the cache reloads at once.
     */
    private void reloadCacheAfterCommit(String tenantId, long themeId) {
        if (TransactionSynchronizationManager.isSynchronizationActive()
                && TransactionSynchronizationManager.isActualTransactionActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    cache.reload(tenantId, themeId);
                }
            });
            return;
        }

        cache.reload(tenantId, themeId);
    }

    /**
     * Counts from one tenant rebuild; the three always add up to the number of themes the
     * repository returned.
     */
    public record TenantRebuildSummary(
            int rebuiltThemeCount,
            int skippedLegacyThemeCount,
            int failedThemeCount) {}
}
