/*
 * Manages tenant themes: creating, renaming and deleting theme rows, listing them in pages, and
 * adding or removing their metric, dimension and dataset members. Most public operations come in
 * pairs, one looked up by bare id and one tenant-scoped that treats another tenant's theme as not
 * found, and both delegate to a private worker. Metric and dimension membership is kept as an
 * encoded selection spec of direct names plus selected categories: each change loads the spec,
 * computes a new bucket, writes the encoded spec and then calls the rebuilder. Datasets skip the
 * spec and are written straight to the repository, followed by a cache reload. Summary counts come
 * from the cached ThemeIndex and fall back to zero when the cache has no entry.
 */
package com.renvanex.gateway.theme.service;

import com.renvanex.gateway.can.service.DatasetService;
import com.renvanex.gateway.dimension.model.DimensionInfo;
import com.renvanex.gateway.metric.model.MetricIndex;
import com.renvanex.gateway.metric.service.MetricCacheService;
import com.renvanex.gateway.shared.exception.GatewayNotFoundException;
import com.renvanex.gateway.shared.exception.GatewayValidationException;
import com.renvanex.gateway.theme.dto.ThemeCategoryMembersRequest.CategoryItem;
import com.renvanex.gateway.theme.dto.ThemeSelectionTree;
import com.renvanex.gateway.theme.model.DataTheme;
import com.renvanex.gateway.theme.model.ThemeIndex;
import com.renvanex.gateway.theme.model.ThemeSelectionSpec;
import com.renvanex.gateway.theme.repository.DataThemeRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Theme CRUD and membership business service.
 */
@Service
public class DataThemeService {

    private static final Logger log = LoggerFactory.getLogger(DataThemeService.class);
    /**
     * Page size used by theme listing when the caller asks for zero or a negative size; member
     * listing does its paging in ThemeMemberCatalog instead.
     */
    private static final int DEFAULT_PAGE_SIZE = 50;

    private final DataThemeRepository repo;
    /**
     * Holds each theme's ThemeIndex, which supplies summary counts; it is reloaded after row or
     * dataset writes and evicted on delete.
     */
    private final DataThemeCacheService cache;
    /**
     * Source of the tenant's known metric names and, through each metric's dimension list, of the
     * known dimension names that additions are checked against.
     */
    private final MetricCacheService metricCache;
    private final DatasetService datasetService;
    /**
     * Builds the member lists, paged member views and selection trees for detail and listing
     * calls.
     */
    private final ThemeMemberCatalog memberCatalog;
    /**
     * Turns a ThemeSelectionSpec into the stored form and back. It also builds a direct-only spec
     * for themes that have no stored spec.
     */
    private final ThemeSelectionSpecCodec codec;
    /**
     * Called after every selection spec write for metrics or dimensions. Dataset writes do not
     * call it.
     */
    private final ThemeMembershipRebuilder rebuilder;
    /**
     * Gives per-tenant lookups from member name to its category and from category id to member
     * names, which are used for coverage checks.
     */
    private final ThemeResourceSnapshotCatalog snapshotCatalog;

    @Autowired
    public DataThemeService(DataThemeRepository repo, DataThemeCacheService cache,
                            MetricCacheService metricCache, DatasetService datasetService,
                            ThemeSelectionSpecCodec codec, ThemeMembershipRebuilder rebuilder,
                            ThemeResourceSnapshotCatalog snapshotCatalog) {
        // The public constructor builds the member catalog from the same metric cache, dataset
        // service and snapshot catalog it was given. The package-private constructor below takes a
        // ready catalog instead.
        this(repo, cache, metricCache, datasetService,
                new ThemeMemberCatalog(metricCache, datasetService, snapshotCatalog),
                codec, rebuilder, snapshotCatalog);
    }

    DataThemeService(DataThemeRepository repo, DataThemeCacheService cache,
                     MetricCacheService metricCache, DatasetService datasetService,
                     ThemeMemberCatalog memberCatalog,
                     ThemeSelectionSpecCodec codec, ThemeMembershipRebuilder rebuilder,
                     ThemeResourceSnapshotCatalog snapshotCatalog) {
        this.repo = repo;
        this.cache = cache;
        this.metricCache = metricCache;
        this.datasetService = datasetService;
        this.memberCatalog = memberCatalog;
        this.codec = codec;
        this.rebuilder = rebuilder;
        this.snapshotCatalog = snapshotCatalog;
    }

    /**
     * Added holds the names found among the tenant's known names, even if they were already direct
     * members; ignored holds the unknown ones.
     */
    public record AddMembersResult(List<String> added, List<String> ignored) {}
    /**
     * CoveredDirectRemovedCount is how many direct names were dropped from the bucket because a
     * newly added category already covers them.
     */
    public record AddCategoriesResult(List<String> added, List<String> ignored, int coveredDirectRemovedCount) {}

    /**
     * The three counts are the sizes of the cached ThemeIndex name lists, or zero when the cache
     * returns no index.
     */
    public record ThemeSummary(long id, String tenantId, String name, String description,
                               int metricCount, int dimensionCount, int datasetCount, long updatedAt) {}

    public record ThemeMember(String key, String displayName, boolean isMissing) {}

    public record ThemeDetail(ThemeSummary summary,
                              List<ThemeMember> metrics,
                              List<ThemeMember> dimensions,
                              List<ThemeMember> datasets,
                              ThemeSelectionTree metricSelectionTree,
                              ThemeSelectionTree dimensionSelectionTree,
                              ThemeSelectionTree datasetSelectionTree) {}

    /**
     * HasNext is true only when the page ends before total, so an out-of-range page has an empty
     * item list and no next page.
     */
    public record PagedThemes(int total, int pageNumber, int pageSize, boolean hasNext, List<ThemeSummary> items) {}
    public record PagedMembers(int total, int pageNumber, int pageSize, boolean hasNext, List<ThemeMember> items) {}

    public record RemoveMembersResult(List<String> removed, List<String> notFound) {}
    public record RemoveCategoriesResult(List<String> removed, List<String> notFound) {}

    /**
     * Shared by the add and remove paths. When removing, accepted means present and rejected means
     * absent.
     */
    private record AddPartition(List<String> accepted, List<String> rejected) {}
    private record CategoryPartition(List<ThemeSelectionSpec.CategorySelection> added, List<String> ignored) {}
    /**
     * Remaining keeps the existing categories that were not requested, in their stored order, and
     * becomes the new category list.
     */
    private record RemoveCategoryPartition(List<String> removed, List<String> notFound,
                                           List<ThemeSelectionSpec.CategorySelection> remaining) {}
    /**
     * RemainingDirect is the direct list after covered names are dropped, and the count is how
     * many were dropped.
     */
    private record CategoryMutation(List<String> remainingDirect, int coveredDirectRemovedCount) {}

    /**
     * Resolve themeId into a theme context. Return null for blank; throw GatewayNotFoundException for non-blank but nonexistent;
     * throw GatewayValidationException for non-numeric.
     */
    public ThemeIndex resolveTheme(String tenantId, String themeIdStr) {
        if (themeIdStr == null || themeIdStr.isBlank()) return null;
        final long tid;
        try { tid = Long.parseLong(themeIdStr); }
        catch (NumberFormatException e) { throw new GatewayValidationException("invalid themeId"); }
        // Only the cache is consulted here, so a theme is reported missing whenever the cache
        // returns null for this tenant and id.
        ThemeIndex idx = cache.resolveTheme(tenantId, tid);
        if (idx == null) throw new GatewayNotFoundException("theme not found");
        return idx;
    }

    @Transactional
    public ThemeSummary create(String tenantId, String name, String description) {
        final long id;
        // A duplicate-key failure on insert, which the message ties to a repeated name, surfaces
        // as a validation error and nothing is reloaded.
        try { id = repo.insert(tenantId, name, description); }
        catch (DuplicateKeyException dup) {
            throw new GatewayValidationException("theme name already exists");
        }
        // The cache is reloaded before the summary is built, and the row is read back so that
        // repository-set fields such as updatedAt appear in the result.
        cache.reload(tenantId, id);
        return toSummary(repo.findById(id), cache.resolveTheme(tenantId, id));
    }

    @Transactional
    public ThemeSummary update(long id, String name, String description) {
        // Bare-id variant: no tenant check is made. The tenant-scoped overload below rejects ids
        // owned by another tenant.
        return update(requireTheme(id), name, description);
    }

    @Transactional
    public ThemeSummary update(String tenantId, long id, String name, String description) {
        return update(requireThemeForTenant(tenantId, id), name, description);
    }

    @Transactional
    public void delete(long id) {
        // Bare-id delete with no tenant check. The overload below is tenant-scoped.
        delete(requireTheme(id));
    }

    @Transactional
    public void delete(String tenantId, long id) {
        delete(requireThemeForTenant(tenantId, id));
    }

    public List<ThemeSummary> listByTenant(String tenantId) {
        List<ThemeSummary> out = new ArrayList<>();
        // One cache lookup per theme row; a theme the cache cannot resolve is listed with zero
        // counts rather than skipped.
        for (DataTheme t : repo.findByTenant(tenantId)) {
            out.add(toSummary(t, cache.resolveTheme(tenantId, t.id())));
        }
        return out;
    }

    public PagedThemes listByTenant(String tenantId, String keyword, int pageNumber, int pageSize) {
        List<ThemeSummary> all = listByTenant(tenantId);
        // Filtering happens in memory after every theme of the tenant is loaded. A null or
        // whitespace-only keyword trims to empty and keeps the whole list.
        String needle = normalizeNeedle(keyword);
        List<ThemeSummary> filtered = needle.isEmpty()
                ? all
                : all.stream().filter(theme -> containsKeyword(theme.name(), theme.description(), needle)).toList();
        return pageThemes(filtered, pageNumber, pageSize);
    }

    /**
     * Tenant-scoped lookup: a theme id belonging to another tenant is treated the same as a nonexistent one.
     */
    public ThemeSummary summaryOrThrow(String tenantId, long id) {
        // Performs the same ownership check as requireThemeForTenant, written inline.
        DataTheme t = repo.findById(id);
        if (t == null || !Objects.equals(t.tenantId(), tenantId)) {
            throw new GatewayNotFoundException("theme not found");
        }
        return toSummary(t, cache.resolveTheme(tenantId, id));
    }

    public ThemeDetail detail(long id) {
        return detail(requireTheme(id));
    }

    public ThemeDetail detail(String tenantId, long id) {
        return detail(requireThemeForTenant(tenantId, id));
    }

    /* ===== metric / dim / dataset member details (paged; keyword filtering) ===== */

    public PagedMembers listMetricMembers(long themeId, int pageNumber, int pageSize) {
        // Bare-id overloads pass a null keyword through to the catalog.
        return listMetricMembers(requireTheme(themeId), null, pageNumber, pageSize);
    }

    public PagedMembers listMetricMembers(String tenantId, long themeId, int pageNumber, int pageSize) {
        // Delegates to the keyword overload with a null keyword.
        return listMetricMembers(tenantId, themeId, null, pageNumber, pageSize);
    }

    public PagedMembers listMetricMembers(String tenantId, long themeId, String keyword,
                                          int pageNumber, int pageSize) {
        return listMetricMembers(requireThemeForTenant(tenantId, themeId), keyword, pageNumber, pageSize);
    }

    public PagedMembers listDimensionMembers(long themeId, int pageNumber, int pageSize) {
        return listDimensionMembers(requireTheme(themeId), null, pageNumber, pageSize);
    }

    public PagedMembers listDimensionMembers(String tenantId, long themeId, int pageNumber, int pageSize) {
        return listDimensionMembers(tenantId, themeId, null, pageNumber, pageSize);
    }

    public PagedMembers listDimensionMembers(String tenantId, long themeId, String keyword,
                                             int pageNumber, int pageSize) {
        return listDimensionMembers(requireThemeForTenant(tenantId, themeId), keyword, pageNumber, pageSize);
    }

    public PagedMembers listDatasetMembers(long themeId, int pageNumber, int pageSize) {
        return listDatasetMembers(requireTheme(themeId), null, pageNumber, pageSize);
    }

    public PagedMembers listDatasetMembers(String tenantId, long themeId, int pageNumber, int pageSize) {
        return listDatasetMembers(tenantId, themeId, null, pageNumber, pageSize);
    }

    public PagedMembers listDatasetMembers(String tenantId, long themeId, String keyword,
                                           int pageNumber, int pageSize) {
        return listDatasetMembers(requireThemeForTenant(tenantId, themeId), keyword, pageNumber, pageSize);
    }

    /* ===== metric / dim / dataset incremental membership ===== */

    @Transactional
    public AddMembersResult addMetrics(long themeId, List<String> names) {
        // All membership mutators are @Transactional on the public entry point, so the private
        // worker, its spec write and the rebuild call run inside the caller's transaction.
        return addMetrics(requireTheme(themeId), names);
    }

    @Transactional
    public AddMembersResult addMetrics(String tenantId, long themeId, List<String> names) {
        return addMetrics(requireThemeForTenant(tenantId, themeId), names);
    }

    @Transactional
    public RemoveMembersResult removeMetrics(long themeId, List<String> names) {
        return removeMetrics(requireTheme(themeId), names);
    }

    @Transactional
    public RemoveMembersResult removeMetrics(String tenantId, long themeId, List<String> names) {
        return removeMetrics(requireThemeForTenant(tenantId, themeId), names);
    }

    @Transactional
    public AddMembersResult addDimensions(long themeId, List<String> names) {
        return addDimensions(requireTheme(themeId), names);
    }

    @Transactional
    public AddMembersResult addDimensions(String tenantId, long themeId, List<String> names) {
        return addDimensions(requireThemeForTenant(tenantId, themeId), names);
    }

    @Transactional
    public RemoveMembersResult removeDimensions(long themeId, List<String> names) {
        return removeDimensions(requireTheme(themeId), names);
    }

    @Transactional
    public RemoveMembersResult removeDimensions(String tenantId, long themeId, List<String> names) {
        return removeDimensions(requireThemeForTenant(tenantId, themeId), names);
    }

    @Transactional
    public AddCategoriesResult addMetricCategories(long themeId, List<CategoryItem> categories) {
        return addMetricCategories(requireTheme(themeId), categories);
    }

    @Transactional
    public AddCategoriesResult addMetricCategories(String tenantId, long themeId, List<CategoryItem> categories) {
        return addMetricCategories(requireThemeForTenant(tenantId, themeId), categories);
    }

    @Transactional
    public RemoveCategoriesResult removeMetricCategories(long themeId, List<CategoryItem> categories) {
        return removeMetricCategories(requireTheme(themeId), categories);
    }

    @Transactional
    public RemoveCategoriesResult removeMetricCategories(String tenantId, long themeId, List<CategoryItem> categories) {
        return removeMetricCategories(requireThemeForTenant(tenantId, themeId), categories);
    }

    @Transactional
    public AddCategoriesResult addDimensionCategories(long themeId, List<CategoryItem> categories) {
        return addDimensionCategories(requireTheme(themeId), categories);
    }

    @Transactional
    public AddCategoriesResult addDimensionCategories(String tenantId, long themeId, List<CategoryItem> categories) {
        return addDimensionCategories(requireThemeForTenant(tenantId, themeId), categories);
    }

    @Transactional
    public RemoveCategoriesResult removeDimensionCategories(long themeId, List<CategoryItem> categories) {
        return removeDimensionCategories(requireTheme(themeId), categories);
    }

    @Transactional
    public RemoveCategoriesResult removeDimensionCategories(String tenantId, long themeId, List<CategoryItem> categories) {
        return removeDimensionCategories(requireThemeForTenant(tenantId, themeId), categories);
    }

    @Transactional
    public AddMembersResult addDatasets(long themeId, List<String> names) {
        return addDatasets(requireTheme(themeId), names);
    }

    @Transactional
    public AddMembersResult addDatasets(String tenantId, long themeId, List<String> names) {
        return addDatasets(requireThemeForTenant(tenantId, themeId), names);
    }

    @Transactional
    public RemoveMembersResult removeDatasets(long themeId, List<String> names) {
        return removeDatasets(requireTheme(themeId), names);
    }

    @Transactional
    public RemoveMembersResult removeDatasets(String tenantId, long themeId, List<String> names) {
        return removeDatasets(requireThemeForTenant(tenantId, themeId), names);
    }

    /** Tenant cleanup cascade. */
    public void onTenantDeleted(String tenantId) {
        // The rows are removed first and the tenant's cache entries evicted afterwards. This
        // method carries no @Transactional annotation, unlike the other writers.
        int deleted = repo.deleteAllForTenant(tenantId);
        cache.evictTenant(tenantId);
        log.info("Cascade-deleted {} themes for tenant {}", deleted, tenantId);
    }

    private ThemeSummary update(DataTheme existing, String name, String description) {
        // Same duplicate-name mapping as create. The tenant id comes from the stored row, not from
        // the caller.
        try { repo.updateBasic(existing.id(), name, description); }
        catch (DuplicateKeyException dup) {
            throw new GatewayValidationException("theme name already exists");
        }
        cache.reload(existing.tenantId(), existing.id());
        return toSummary(repo.findById(existing.id()),
                cache.resolveTheme(existing.tenantId(), existing.id()));
    }

    private void delete(DataTheme existing) {
        // The repository row goes first, then this theme's cached index is evicted.
        repo.deleteTheme(existing.id());
        cache.evict(existing.tenantId(), existing.id());
    }

    private ThemeDetail detail(DataTheme theme) {
        String tenantId = theme.tenantId();
        long themeId = theme.id();
        // Current member names come from the repository. The selection spec is loaded separately,
        // so the catalog sees both the stored members and the direct and category choices behind
        // them.
        List<String> metricNames = repo.findMetricNames(themeId);
        List<String> dimNames = repo.findDimNames(themeId);
        List<String> datasetNames = repo.findDatasetNames(themeId);
        ThemeSelectionSpec selection = loadOrLegacy(theme);

        ThemeMemberCatalog.DetailMembers members = memberCatalog.detailMembers(
                tenantId, selection, metricNames, dimNames, datasetNames);
        return new ThemeDetail(toSummary(theme, cache.resolveTheme(tenantId, themeId)),
                members.metrics(), members.dimensions(), members.datasets(),
                members.metricSelectionTree(), members.dimensionSelectionTree(),
                members.datasetSelectionTree());
    }

    private PagedMembers listMetricMembers(DataTheme theme, String keyword, int pageNumber, int pageSize) {
        // The full name list is fetched, and keyword filtering and paging are left to the catalog
        // for the theme's tenant.
        List<String> all = repo.findMetricNames(theme.id());
        return memberCatalog.pageMetrics(theme.tenantId(), all, keyword, pageNumber, pageSize);
    }

    private PagedMembers listDimensionMembers(DataTheme theme, String keyword, int pageNumber, int pageSize) {
        List<String> all = repo.findDimNames(theme.id());
        return memberCatalog.pageDimensions(theme.tenantId(), all, keyword, pageNumber, pageSize);
    }

    private PagedMembers listDatasetMembers(DataTheme theme, String keyword, int pageNumber, int pageSize) {
        List<String> all = repo.findDatasetNames(theme.id());
        return memberCatalog.pageDatasets(theme.tenantId(), all, keyword, pageNumber, pageSize);
    }

    private PagedThemes pageThemes(List<ThemeSummary> filtered, int pageNumber, int pageSize) {
        int total = filtered.size();
        // Worked example with 120 themes, page 3 and size 50: from is 100 and to is 120 because
        // 150 is clamped, so hasNext is false. Page 5 gives from = to = 120, an empty page. Page 0
        // becomes 1 and size -1 becomes 50.
        int effectivePage = normalizePageNumber(pageNumber);
        int effectiveSize = normalizePageSize(pageSize);
        int from = pageStart(effectivePage, effectiveSize, total);
        int to = pageEnd(from, effectiveSize, total);
        // subList returns a view over the filtered list, not a copy.
        return new PagedThemes(total, effectivePage, effectiveSize, to < total, filtered.subList(from, to));
    }

    private AddMembersResult addMetrics(DataTheme theme, List<String> names) {
        // Order matters: spec and snapshot are loaded, names are normalized, then coverage is
        // checked. If any requested name is covered, the whole call throws before any write.
        ThemeSelectionSpec spec = loadOrLegacy(theme);
        ThemeResourceSnapshotCatalog.TenantSnapshot snapshot = snapshotCatalog.load(theme.tenantId());
        List<String> requested = normalizeNames(names);
        validateNoCovered(requested, spec.metrics().categories(), snapshot.metricCategoryByName(),
                "metric already covered by selected category");
        // The tenant's metric names are fetched once inside partitionAdd. Matching is exact and
        // case-sensitive after trimming.
        AddPartition parts = partitionAdd(requested, () -> metricNames(theme.tenantId()));
        // When nothing is accepted there is no write, no rebuild and no log, and the rejected
        // names are returned as ignored.
        if (!parts.accepted.isEmpty()) {
            ThemeSelectionSpec next = withMetricBucket(spec,
                    new ThemeSelectionSpec.Bucket(mergeValues(spec.metrics().direct(), parts.accepted), spec.metrics().categories()));
            repo.updateSelectionSpec(theme.id(), codec.encode(next));
            rebuilder.rebuildTheme(theme.id());
            // Logging follows the rebuild, so the counts read from the repository show the state
            // after it.
            logDirectWrite(theme, theme.id(), "METRIC", next.metrics().direct().size());
        }
        return new AddMembersResult(parts.accepted, parts.rejected);
    }

    private RemoveMembersResult removeMetrics(DataTheme theme, List<String> names) {
        ThemeSelectionSpec spec = loadOrLegacy(theme);
        List<String> requested = normalizeNames(names);
        // Only names in the current direct list can be removed. A metric present only through a
        // selected category ends up in notFound.
        AddPartition parts = partitionRemove(requested, () -> new HashSet<>(spec.metrics().direct()));
        if (!parts.accepted.isEmpty()) {
            ThemeSelectionSpec next = withMetricBucket(spec,
                    new ThemeSelectionSpec.Bucket(removeValues(spec.metrics().direct(), parts.accepted), spec.metrics().categories()));
            repo.updateSelectionSpec(theme.id(), codec.encode(next));
            rebuilder.rebuildTheme(theme.id());
            logDirectWrite(theme, theme.id(), "METRIC", next.metrics().direct().size());
        }
        return new RemoveMembersResult(parts.accepted, parts.rejected);
    }

    private AddMembersResult addDimensions(DataTheme theme, List<String> names) {
        ThemeSelectionSpec spec = loadOrLegacy(theme);
        ThemeResourceSnapshotCatalog.TenantSnapshot snapshot = snapshotCatalog.load(theme.tenantId());
        List<String> requested = normalizeNames(names);
        // Same all-or-nothing coverage check as for metrics, using the dimension name-to-category
        // lookup.
        validateNoCovered(requested, spec.dimensions().categories(), snapshot.dimensionCategoryByName(),
                "dimension already covered by selected category");
        // A dimension is known if any of the tenant's metrics lists it.
        AddPartition parts = partitionAdd(requested, () -> dimNamesForTenant(theme.tenantId()));
        if (!parts.accepted.isEmpty()) {
            ThemeSelectionSpec next = withDimensionBucket(spec,
                    new ThemeSelectionSpec.Bucket(mergeValues(spec.dimensions().direct(), parts.accepted), spec.dimensions().categories()));
            repo.updateSelectionSpec(theme.id(), codec.encode(next));
            rebuilder.rebuildTheme(theme.id());
            logDirectWrite(theme, theme.id(), "DIMENSION", next.dimensions().direct().size());
        }
        return new AddMembersResult(parts.accepted, parts.rejected);
    }

    private RemoveMembersResult removeDimensions(DataTheme theme, List<String> names) {
        ThemeSelectionSpec spec = loadOrLegacy(theme);
        List<String> requested = normalizeNames(names);
        // Like metric removal, this matches only direct dimension names, never names reached
        // through a category.
        AddPartition parts = partitionRemove(requested, () -> new HashSet<>(spec.dimensions().direct()));
        if (!parts.accepted.isEmpty()) {
            ThemeSelectionSpec next = withDimensionBucket(spec,
                    new ThemeSelectionSpec.Bucket(removeValues(spec.dimensions().direct(), parts.accepted), spec.dimensions().categories()));
            repo.updateSelectionSpec(theme.id(), codec.encode(next));
            rebuilder.rebuildTheme(theme.id());
            logDirectWrite(theme, theme.id(), "DIMENSION", next.dimensions().direct().size());
        }
        return new RemoveMembersResult(parts.accepted, parts.rejected);
    }

    private AddCategoriesResult addMetricCategories(DataTheme theme, List<CategoryItem> categories) {
        ThemeSelectionSpec spec = loadOrLegacy(theme);
        // Categories are deduplicated by trimmed id before they are compared with the existing
        // selection.
        List<ThemeSelectionSpec.CategorySelection> requested = normalizeCategories(categories);
        CategoryPartition parts = partitionCategories(requested, spec.metrics().categories());
        // When every requested id is already selected, the call returns early: no snapshot load,
        // no write and a zero covered count.
        if (parts.added.isEmpty()) {
            return new AddCategoriesResult(List.of(), parts.ignored, 0);
        }

        ThemeResourceSnapshotCatalog.TenantSnapshot snapshot = snapshotCatalog.load(theme.tenantId());
        // Example: direct [a, b, c] and a new category covering {b, c, z} leave direct [a] with a
        // covered count of 2. An id missing from the snapshot map covers nothing but is still
        // added.
        CategoryMutation mutation = applyCategoryCoverage(spec.metrics().direct(), parts.added,
                snapshot.metricNamesByCategoryId());
        ThemeSelectionSpec next = withMetricBucket(spec,
                new ThemeSelectionSpec.Bucket(mutation.remainingDirect,
                        mergeCategories(spec.metrics().categories(), parts.added)));
        repo.updateSelectionSpec(theme.id(), codec.encode(next));
        rebuilder.rebuildTheme(theme.id());
        // Per-category log lines are computed against the direct list from before this change.
        logCoveredDirectRemoval(theme, theme.id(), "METRIC", spec.metrics().direct(), parts.added,
                snapshot.metricNamesByCategoryId());
        return new AddCategoriesResult(categoryIds(parts.added), parts.ignored,
                mutation.coveredDirectRemovedCount);
    }

    private RemoveCategoriesResult removeMetricCategories(DataTheme theme, List<CategoryItem> categories) {
        ThemeSelectionSpec spec = loadOrLegacy(theme);
        // Removal is worked out from the request ids against the stored categories only; the
        // snapshot is not consulted.
        RemoveCategoryPartition parts = partitionCategoryRemoval(categories, spec.metrics().categories());
        if (!parts.removed.isEmpty()) {
            ThemeSelectionSpec next = withMetricBucket(spec,
                    new ThemeSelectionSpec.Bucket(spec.metrics().direct(), parts.remaining));
            repo.updateSelectionSpec(theme.id(), codec.encode(next));
            rebuilder.rebuildTheme(theme.id());
        }
        return new RemoveCategoriesResult(parts.removed, parts.notFound);
    }

    private AddCategoriesResult addDimensionCategories(DataTheme theme, List<CategoryItem> categories) {
        ThemeSelectionSpec spec = loadOrLegacy(theme);
        List<ThemeSelectionSpec.CategorySelection> requested = normalizeCategories(categories);
        // Same partition as for metrics, applied to the dimension bucket's categories.
        CategoryPartition parts = partitionCategories(requested, spec.dimensions().categories());
        if (parts.added.isEmpty()) {
            return new AddCategoriesResult(List.of(), parts.ignored, 0);
        }

        ThemeResourceSnapshotCatalog.TenantSnapshot snapshot = snapshotCatalog.load(theme.tenantId());
        // Drops direct dimension names that the new categories cover, using the dimension
        // category-to-names lookup.
        CategoryMutation mutation = applyCategoryCoverage(spec.dimensions().direct(), parts.added,
                snapshot.dimensionNamesByCategoryId());
        ThemeSelectionSpec next = withDimensionBucket(spec,
                new ThemeSelectionSpec.Bucket(mutation.remainingDirect,
                        mergeCategories(spec.dimensions().categories(), parts.added)));
        repo.updateSelectionSpec(theme.id(), codec.encode(next));
        rebuilder.rebuildTheme(theme.id());
        logCoveredDirectRemoval(theme, theme.id(), "DIMENSION", spec.dimensions().direct(), parts.added,
                snapshot.dimensionNamesByCategoryId());
        return new AddCategoriesResult(categoryIds(parts.added), parts.ignored,
                mutation.coveredDirectRemovedCount);
    }

    private RemoveCategoriesResult removeDimensionCategories(DataTheme theme, List<CategoryItem> categories) {
        ThemeSelectionSpec spec = loadOrLegacy(theme);
        RemoveCategoryPartition parts = partitionCategoryRemoval(categories, spec.dimensions().categories());
        if (!parts.removed.isEmpty()) {
            ThemeSelectionSpec next = withDimensionBucket(spec,
                    new ThemeSelectionSpec.Bucket(spec.dimensions().direct(), parts.remaining));
            repo.updateSelectionSpec(theme.id(), codec.encode(next));
            rebuilder.rebuildTheme(theme.id());
        }
        return new RemoveCategoriesResult(parts.removed, parts.notFound);
    }

    private AddMembersResult addDatasets(DataTheme theme, List<String> names) {
        // Datasets take a separate path. Input is not trimmed or deduplicated, and blank entries
        // are dropped inside partitionAdd. Known names are the keys of the tenant's dataset
        // name-to-display map.
        AddPartition parts = partitionAdd(names, () -> datasetNamesForTenant(theme.tenantId()));
        // Called even when accepted is empty. There is no spec or rebuild step; the cache reload
        // alone refreshes the dataset count.
        repo.addDatasets(theme.id(), parts.accepted);
        cache.reload(theme.tenantId(), theme.id());
        return new AddMembersResult(parts.accepted, parts.rejected);
    }

    private RemoveMembersResult removeDatasets(DataTheme theme, List<String> names) {
        // Existing dataset membership is read from the repository, not from a selection spec.
        AddPartition parts = partitionRemove(names, () -> new HashSet<>(repo.findDatasetNames(theme.id())));
        repo.removeDatasets(theme.id(), parts.accepted);
        cache.reload(theme.tenantId(), theme.id());
        return new RemoveMembersResult(parts.accepted, parts.rejected);
    }

    /* ===== shared helpers ===== */

    /**
     * Partition the input names into those in the known set and those not in it; blank entries are skipped.
     */
    private AddPartition partitionAdd(List<String> input, Supplier<Set<String>> knownSupplier) {
        // The supplier is called exactly once per call. Input order is kept, and repeated entries
        // appear once per occurrence.
        Set<String> known = knownSupplier.get();
        List<String> accepted = new ArrayList<>();
        List<String> rejected = new ArrayList<>();
        for (String v : input) {
            if (v == null || v.isBlank()) continue;
            if (known.contains(v)) accepted.add(v);
            else rejected.add(v);
        }
        return new AddPartition(accepted, rejected);
    }

    private int normalizePageNumber(int pageNumber) {
        // Any page below 1, including 0 and negatives, becomes page 1.
        return Math.max(1, pageNumber);
    }

    private int normalizePageSize(int pageSize) {
        return pageSize <= 0 ? DEFAULT_PAGE_SIZE : pageSize;
    }

    private int pageStart(int pageNumber, int pageSize, int total) {
        // Multiplying as long avoids int overflow. Page 50,000,000 with size 100 gives
        // 5,000,000,000, which is clamped to total instead of wrapping negative.
        long offset = (long) (pageNumber - 1) * pageSize;
        if (offset >= total) {
            return total;
        }
        return (int) offset;
    }

    private int pageEnd(int from, int pageSize, int total) {
        // The long sum covers a page size near Integer.MAX_VALUE. The result never exceeds total,
        // so subList stays in range.
        long endExclusive = (long) from + pageSize;
        if (endExclusive >= total) {
            return total;
        }
        return (int) endExclusive;
    }

    private String normalizeNeedle(String keyword) {
        // Locale.ROOT keeps lower-casing independent of the server's default locale.
        return keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
    }

    private boolean containsKeyword(String name, String description, String needle) {
        // A null name or description simply does not match. Either field matching is enough.
        return (name != null && name.toLowerCase(Locale.ROOT).contains(needle))
                || (description != null && description.toLowerCase(Locale.ROOT).contains(needle));
    }

    private AddPartition partitionRemove(List<String> input, Supplier<Set<String>> existingSupplier) {
        Set<String> existing = existingSupplier.get();
        List<String> accepted = new ArrayList<>();
        List<String> rejected = new ArrayList<>();
        // No null or blank skipping here, unlike partitionAdd, so every input entry lands in
        // exactly one of the two lists. The metric and dimension callers pass names that are
        // already normalized.
        for (String v : input) {
            if (existing.contains(v)) accepted.add(v);
            else rejected.add(v);
        }
        return new AddPartition(accepted, rejected);
    }

    private CategoryPartition partitionCategories(List<ThemeSelectionSpec.CategorySelection> requested,
                                                  List<ThemeSelectionSpec.CategorySelection> existing) {
        Set<String> existingIds = new HashSet<>();
        for (ThemeSelectionSpec.CategorySelection category : existing) {
            existingIds.add(category.categoryId());
        }
        List<ThemeSelectionSpec.CategorySelection> added = new ArrayList<>();
        List<String> ignored = new ArrayList<>();
        // The id set grows as requests are accepted, so a repeated id later in the request is
        // ignored. Example: existing {A} and request [A, B] give added [B] and ignored [A].
        for (ThemeSelectionSpec.CategorySelection category : requested) {
            if (existingIds.contains(category.categoryId())) {
                ignored.add(category.categoryId());
            } else {
                existingIds.add(category.categoryId());
                added.add(category);
            }
        }
        return new CategoryPartition(added, ignored);
    }

    private RemoveCategoryPartition partitionCategoryRemoval(List<CategoryItem> requested,
                                                             List<ThemeSelectionSpec.CategorySelection> existing) {
        // A LinkedHashSet keeps request order for notFound and drops repeated ids.
        Set<String> requestedIds = new LinkedHashSet<>(categoryIds(normalizeCategories(requested)));
        List<String> removed = new ArrayList<>();
        List<String> notFound = new ArrayList<>();
        List<ThemeSelectionSpec.CategorySelection> remaining = new ArrayList<>();
        Set<String> seenRemoved = new HashSet<>();
        // Removed follows stored order, not request order. Example: existing [A, B, C] and request
        // [C, D, A] give removed [A, C], remaining [B] and notFound [D].
        for (ThemeSelectionSpec.CategorySelection category : existing) {
            if (requestedIds.contains(category.categoryId())) {
                removed.add(category.categoryId());
                seenRemoved.add(category.categoryId());
            } else {
                remaining.add(category);
            }
        }
        for (String categoryId : requestedIds) {
            if (!seenRemoved.contains(categoryId)) {
                notFound.add(categoryId);
            }
        }
        return new RemoveCategoryPartition(removed, notFound, remaining);
    }

    private DataTheme requireTheme(long themeId) {
        // Looks up the row with no tenant check. Only the bare-id overloads use it.
        DataTheme t = repo.findById(themeId);
        if (t == null) throw new GatewayNotFoundException("theme not found");
        return t;
    }

    /** Tenant-scoped variant: a cross-tenant themeId is treated as not found. */
    private DataTheme requireThemeForTenant(String tenantId, long themeId) {
        DataTheme theme = repo.findById(themeId);
        if (theme == null || !Objects.equals(theme.tenantId(), tenantId)) {
            throw new GatewayNotFoundException("theme not found");
        }
        return theme;
    }

    private Set<String> metricNames(String tenantId) {
        Set<String> set = new HashSet<>();
        // Metrics with a null name are skipped, so they can never be accepted.
        for (MetricIndex mi : metricCache.getAllMetrics(tenantId)) {
            if (mi.metricName() != null) set.add(mi.metricName());
        }
        return set;
    }

    private Set<String> dimNamesForTenant(String tenantId) {
        Set<String> set = new HashSet<>();
        for (MetricIndex mi : metricCache.getAllMetrics(tenantId)) {
            // Metrics with a null dimension list are skipped. Names repeated across metrics
            // collapse into one set entry.
            if (mi.dimensions() == null) continue;
            for (DimensionInfo d : mi.dimensions()) set.add(d.dimName());
        }
        return set;
    }

    private Set<String> datasetNamesForTenant(String tenantId) {
        return new HashSet<>(datasetService.listAllDatasetsNameToDisplay(tenantId).keySet());
    }

    private ThemeSelectionSpec loadOrLegacy(DataTheme theme) {
        // A theme with no stored spec gets a direct-only spec built from its stored metric and
        // dimension names. After the first write a spec exists and the decode path is taken.
        if (theme.selectionSpec() == null) {
            return codec.legacyDirectOnly(repo.findMetricNames(theme.id()), repo.findDimNames(theme.id()));
        }
        return codec.decodeOrEmpty(theme.selectionSpec());
    }

    private void validateNoCovered(List<String> requested,
                                   List<ThemeSelectionSpec.CategorySelection> selectedCategories,
                                   Map<String, ThemeSelectionSpec.CategorySelection> categoryByName,
                                   String errorMessage) {
        // Collected once so that each requested name costs a single map lookup and a set check.
        Set<String> selectedCategoryIds = new HashSet<>();
        for (ThemeSelectionSpec.CategorySelection category : selectedCategories) {
            selectedCategoryIds.add(category.categoryId());
        }
        for (String name : requested) {
            // This is the category the snapshot assigns to the name. A name with no category never
            // triggers the error.
            ThemeSelectionSpec.CategorySelection naturalCategory = categoryByName.get(name);
            if (naturalCategory != null && selectedCategoryIds.contains(naturalCategory.categoryId())) {
                // One covered name rejects the whole request, including names that would otherwise
                // be accepted.
                throw new GatewayValidationException(errorMessage);
            }
        }
    }

    private ThemeSelectionSpec withMetricBucket(ThemeSelectionSpec spec, ThemeSelectionSpec.Bucket bucket) {
        // Replaces only the metric bucket; the dimension bucket is carried over as is.
        return new ThemeSelectionSpec(bucket, spec.dimensions());
    }

    private ThemeSelectionSpec withDimensionBucket(ThemeSelectionSpec spec, ThemeSelectionSpec.Bucket bucket) {
        return new ThemeSelectionSpec(spec.metrics(), bucket);
    }

    private List<String> normalizeNames(List<String> values) {
        // Example: [" a", "a", "", null, "b "] becomes [a, b], with first-occurrence order kept. A
        // null list gives an empty list.
        LinkedHashSet<String> deduped = new LinkedHashSet<>();
        if (values == null) {
            return List.of();
        }
        for (String value : values) {
            String normalized = normalizeText(value);
            if (normalized != null) {
                deduped.add(normalized);
            }
        }
        return List.copyOf(deduped);
    }

    private List<ThemeSelectionSpec.CategorySelection> normalizeCategories(List<CategoryItem> categories) {
        if (categories == null || categories.isEmpty()) {
            return List.of();
        }
        LinkedHashMap<String, ThemeSelectionSpec.CategorySelection> deduped = new LinkedHashMap<>();
        for (CategoryItem category : categories) {
            if (category == null) {
                continue;
            }
            String categoryId = normalizeText(category.categoryId());
            if (categoryId == null) {
                continue;
            }
            String categoryName = normalizeText(category.categoryName());
            ThemeSelectionSpec.CategorySelection existing = deduped.get(categoryId);
            // A later entry replaces the stored one only when the stored name is null. For (A,
            // null), (A, Sales), (A, Other) the result is (A, Sales).
            if (existing == null || existing.categoryName() == null) {
                deduped.put(categoryId, new ThemeSelectionSpec.CategorySelection(categoryId, categoryName));
            }
        }
        return List.copyOf(deduped.values());
    }

    private List<String> mergeValues(List<String> existing, List<String> additions) {
        // The result is an unmodifiable copy. Existing entries keep their positions, and additions
        // already present are not appended again.
        LinkedHashSet<String> merged = new LinkedHashSet<>(existing);
        merged.addAll(additions);
        return List.copyOf(merged);
    }

    private List<String> removeValues(List<String> existing, List<String> removals) {
        // The set gives constant-time checks, and the order of the existing entries is kept.
        Set<String> removed = new HashSet<>(removals);
        List<String> out = new ArrayList<>();
        for (String value : existing) {
            if (!removed.contains(value)) {
                out.add(value);
            }
        }
        return List.copyOf(out);
    }

    private List<ThemeSelectionSpec.CategorySelection> mergeCategories(List<ThemeSelectionSpec.CategorySelection> existing,
                                                                       List<ThemeSelectionSpec.CategorySelection> additions) {
        // No deduplication here. Callers only pass categories that partitionCategories found
        // absent from the existing list.
        List<ThemeSelectionSpec.CategorySelection> merged = new ArrayList<>(existing);
        merged.addAll(additions);
        return List.copyOf(merged);
    }

    private CategoryMutation applyCategoryCoverage(List<String> direct,
                                                   List<ThemeSelectionSpec.CategorySelection> categories,
                                                   Map<String, Set<String>> namesByCategoryId) {
        // The union of names from all added categories, so a name covered by two categories is
        // counted once below.
        Set<String> covered = new HashSet<>();
        for (ThemeSelectionSpec.CategorySelection category : categories) {
            covered.addAll(namesByCategoryId.getOrDefault(category.categoryId(), Set.of()));
        }
        List<String> remaining = new ArrayList<>();
        int removedCount = 0;
        // Each direct entry is checked once; entries not covered keep their original order.
        for (String name : direct) {
            if (covered.contains(name)) {
                removedCount++;
            } else {
                remaining.add(name);
            }
        }
        return new CategoryMutation(List.copyOf(remaining), removedCount);
    }

    private List<String> categoryIds(List<ThemeSelectionSpec.CategorySelection> categories) {
        List<String> ids = new ArrayList<>(categories.size());
        for (ThemeSelectionSpec.CategorySelection category : categories) {
            ids.add(category.categoryId());
        }
        return List.copyOf(ids);
    }

    private void logDirectWrite(DataTheme theme, long themeId, String resourceType, int directCount) {
        // Makes two extra repository reads per write just to report member counts.
        log.info("Theme direct write [tenantId={}, themeId={}, resourceType={}, trigger=ADMIN_DIRECT_WRITE, directCount={}, materializedMetricCount={}, materializedDimensionCount={}]",
                theme.tenantId(), themeId, resourceType, directCount,
                repo.findMetricNames(themeId).size(), repo.findDimNames(themeId).size());
    }

    private void logCoveredDirectRemoval(DataTheme theme, long themeId, String resourceType,
                                         List<String> originalDirect,
                                         List<ThemeSelectionSpec.CategorySelection> addedCategories,
                                         Map<String, Set<String>> namesByCategoryId) {
        // Each added category is counted on its own. A direct name covered by two new categories
        // is logged under both, so the logged totals can exceed coveredDirectRemovedCount.
        Set<String> original = new HashSet<>(originalDirect);
        for (ThemeSelectionSpec.CategorySelection category : addedCategories) {
            int removedCount = 0;
            for (String name : namesByCategoryId.getOrDefault(category.categoryId(), Set.of())) {
                if (original.contains(name)) {
                    removedCount++;
                }
            }
            // Categories that covered no direct names produce no log line.
            if (removedCount > 0) {
                log.info("Theme category write [tenantId={}, themeId={}, resourceType={}, coveringCategoryId={}, coveredDirectRemovedCount={}]",
                        theme.tenantId(), themeId, resourceType, category.categoryId(), removedCount);
            }
        }
    }

    private String normalizeText(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        // Whitespace-only input becomes null, which callers treat as absent.
        return trimmed.isEmpty() ? null : trimmed;
    }

    private ThemeSummary toSummary(DataTheme t, ThemeIndex idx) {
        // A missing index yields zero counts for all three kinds, but the rest of the summary
        // still comes from the row.
        int mc = idx == null ? 0 : idx.metricNames().size();
        int dc = idx == null ? 0 : idx.dimNames().size();
        int dsc = idx == null ? 0 : idx.datasetNames().size();
        return new ThemeSummary(t.id(), t.tenantId(), t.name(), t.description(),
                mc, dc, dsc, t.updatedAt());
    }
}
