/*
 * Serves paged, filterable browse lists of a tenant's metrics, dimensions and datasets, plus
 * category lists and totals, optionally annotated against one data theme. Each public method first
 * checks the tenant through requireTenant and resolves the optional theme through
 * requireThemeForTenant, which gives null when no theme id is passed, or in lenient mode when the
 * lookup fails. Metric and dimension lists decode the theme's selection spec through
 * loadSelection. Their candidates are narrowed by the category snapshot and a keyword, sorted by
 * display name, cut to a page with pageStart and pageEnd, and each row is tagged with a selection
 * state. Dataset lists and counts read the cached theme index from DataThemeCacheService instead.
 */
package com.renvanex.gateway.theme.service;

import com.renvanex.gateway.can.service.DatasetService;
import com.renvanex.gateway.category.model.ResourceCategoryType;
import com.renvanex.gateway.category.service.ResourceCategorySnapshotService;
import com.renvanex.gateway.metric.model.MetricIndex;
import com.renvanex.gateway.metric.service.MetricCacheService;
import com.renvanex.gateway.search.SearchText;
import com.renvanex.gateway.shared.exception.GatewayNotFoundException;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.renvanex.gateway.tenant.service.TenantService;
import com.renvanex.gateway.theme.model.DataTheme;
import com.renvanex.gateway.theme.model.ThemeIndex;
import com.renvanex.gateway.theme.model.ThemeSelectionSpec;
import com.renvanex.gateway.theme.repository.DataThemeRepository;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * 可按主题收窄的资产浏览：指标/维度/数据集列表（可选 themeId）。
 */
@Service
public class CatalogBrowseService {
    /**
     * Used whenever the caller passes a page size of zero or less; no upper cap is applied to
     * larger sizes.
     */
    private static final int DEFAULT_PAGE_SIZE = 50;

    private final MetricCacheService metricCache;
    private final DataThemeCacheService themeCache;
    private final ResourceCategorySnapshotService categorySnapshotService;
    private final TenantService tenantService;
    private final DatasetService datasetService;
    private final DataThemeRepository dataThemeRepository;
    private final ThemeSelectionSpecCodec codec;
    private final ThemeResourceSnapshotCatalog snapshotCatalog;

    public CatalogBrowseService(MetricCacheService metricCache,
            DataThemeCacheService themeCache,
            ResourceCategorySnapshotService categorySnapshotService,
            TenantService tenantService,
            DatasetService datasetService,
            DataThemeRepository dataThemeRepository,
            ThemeSelectionSpecCodec codec,
            ThemeResourceSnapshotCatalog snapshotCatalog) {
        this.metricCache = metricCache;
        this.themeCache = themeCache;
        this.categorySnapshotService = categorySnapshotService;
        this.tenantService = tenantService;
        this.datasetService = datasetService;
        this.dataThemeRepository = dataThemeRepository;
        this.codec = codec;
        this.snapshotCatalog = snapshotCatalog;
    }

    /**
     * Throws GatewayNotFoundException for an unknown tenant; otherwise wraps the snapshot's
     * category nodes, in their given order, in a Jackson array.
     */
    public JsonNode listMetricCategories(String tenantId) {
        requireTenant(tenantId);
        return toArrayNode(categorySnapshotService.listCategories(tenantId, ResourceCategoryType.METRIC));
    }

    public JsonNode listDimensionCategories(String tenantId) {
        requireTenant(tenantId);
        return toArrayNode(categorySnapshotService.listCategories(tenantId, ResourceCategoryType.DIMENSION));
    }

    /**
     * Returns a map with total, pageNumber, pageSize, hasNext and data, plus category-in-theme
     * flags when a themeId was supplied. With strictTheme, a theme that is missing or belongs to
     * another tenant is an error; without it, the listing falls back to no theme.
     */
    public Map<String, Object> listMetrics(String tenantId,
            String categoryId,
            String keyword,
            int pageNumber,
            int pageSize,
            Long themeId,
            boolean strictTheme) {
        requireTenant(tenantId);
        final int effectivePageNumber = normalizePageNumber(pageNumber);
        final int effectivePageSize = normalizePageSize(pageSize);

        // A null theme yields an empty selection, so every row comes out AVAILABLE.
        DataTheme theme = requireThemeForTenant(tenantId, themeId, strictTheme);
        ThemeSelectionSpec selection = loadSelection(theme);
        ThemeResourceSnapshotCatalog.TenantSnapshot snapshot = snapshotCatalog.load(tenantId);

        Collection<MetricIndex> pool = metricCache.getAllMetrics(tenantId);
        List<MetricIndex> filtered;
        // A blank categoryId means no category filter, but an id unknown to the snapshot maps to
        // an empty set and so filters out every metric.
        if (categoryId != null && !categoryId.isBlank()) {
            Set<String> allowed = snapshot.metricNamesByCategoryId().getOrDefault(categoryId, Set.of());
            filtered = pool.stream()
                    .filter(m -> allowed.contains(m.metricName()))
                    .collect(Collectors.toCollection(ArrayList::new));
        } else {
            filtered = new ArrayList<>(pool);
        }

        // A keyword that normalizes to empty skips keyword filtering entirely.
        final String k = SearchText.normalize(keyword);
        if (!k.isEmpty()) {
            filtered = filtered.stream().filter(m -> SearchText.substringMatch(m.metricName(), m.displayName(), keyword))
                    .collect(Collectors.toCollection(ArrayList::new));
        }
        // Metrics with a null or blank display name sort by their metricName; metricName then
        // breaks ties, so paging order is stable across calls.
        filtered.sort(Comparator.comparing((MetricIndex m) -> normalizeDisplayName(m.displayName(), m.metricName()))
                .thenComparing(MetricIndex::metricName));

        // Example: 120 matches, page 3, size 50 gives from 100 and to 120, so hasNext is false;
        // page 4 gives from 120, which equals total, and an empty data list.
        final int total = filtered.size();
        final int from = pageStart(effectivePageNumber, effectivePageSize, total);
        final int to = pageEnd(from, effectivePageSize, total);

        // Keyed by categoryId; if the spec lists the same id twice, the later entry wins.
        Map<String, ThemeSelectionSpec.CategorySelection> selectedCategories = categoryById(selection.metrics().categories());
        Set<String> directSelected = new HashSet<>(selection.metrics().direct());
        // The filter category itself counts as selected only if the theme's spec selects it; this
        // drives the categorySelectedInTheme flag.
        ThemeSelectionSpec.CategorySelection selectedCategory = categoryId == null || categoryId.isBlank()
                ? null : selectedCategories.get(categoryId);

        List<Map<String, Object>> items = new ArrayList<>();
        // from equals total when the page lies past the end, so no rows are built.
        if (from < total) {
            for (MetricIndex m : filtered.subList(from, to)) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("metricName", m.metricName());
                // Only a null display name falls back to metricName here; a blank one is returned
                // as is.
                row.put("displayName", m.displayName() != null ? m.displayName() : m.metricName());

                // A metric is covered when the category the snapshot assigns to it is one the
                // theme selects.
                ThemeSelectionSpec.CategorySelection naturalCategory = snapshot.metricCategoryByName().get(m.metricName());
                ThemeSelectionSpec.CategorySelection coveringCategory = naturalCategory == null
                        ? null : selectedCategories.get(naturalCategory.categoryId());

                // Direct selection takes precedence: a metric listed directly and also inside a
                // selected category reports DIRECT_SELECTED with no covering fields.
                if (directSelected.contains(m.metricName())) {
                    row.put("selectionState", "DIRECT_SELECTED");
                } else if (coveringCategory != null) {
                    row.put("selectionState", "COVERED_BY_CATEGORY");
                    row.put("coveringCategoryId", coveringCategory.categoryId());
                    row.put("coveringCategoryName", coveringCategory.categoryName());
                } else {
                    row.put("selectionState", "AVAILABLE");
                }
                items.add(row);
            }
        }

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("total", total);
        out.put("pageNumber", effectivePageNumber);
        out.put("pageSize", effectivePageSize);
        out.put("hasNext", to < total);
        // Emitted whenever a themeId was passed, even if the theme resolved to null in lenient
        // mode; then the selection is empty and the flag is false.
        if (themeId != null) {
            out.put("categorySelectedInTheme", selectedCategory != null);
            if (selectedCategory != null) {
                out.put("selectedCategoryName", selectedCategory.categoryName());
            }
        }
        out.put("data", items);
        return out;
    }

    /**
     * Mirrors listMetrics, but candidates are the dimension names and display names held by the
     * metric cache's name lookup.
     */
    public Map<String, Object> listDimensions(String tenantId,
            String categoryId,
            String keyword,
            int pageNumber,
            int pageSize,
            Long themeId,
            boolean strictTheme) {
        requireTenant(tenantId);
        final int effectivePageNumber = normalizePageNumber(pageNumber);
        final int effectivePageSize = normalizePageSize(pageSize);

        DataTheme theme = requireThemeForTenant(tenantId, themeId, strictTheme);
        ThemeSelectionSpec selection = loadSelection(theme);
        Map<String, ThemeSelectionSpec.CategorySelection> selectedCategories = categoryById(selection.dimensions().categories());
        Set<String> directSelected = new HashSet<>(selection.dimensions().direct());

        ThemeResourceSnapshotCatalog.TenantSnapshot snapshot = snapshotCatalog.load(tenantId);

        MetricCacheService.MetricNameLookup lookup = metricCache.lookupByName(tenantId);
        ThemeSelectionSpec.CategorySelection selectedCategory = categoryId == null || categoryId.isBlank()
                ? null : selectedCategories.get(categoryId);
        // null means no category filter, which differs from an empty set, where every dimension is
        // skipped.
        Set<String> allowed = null;
        if (categoryId != null && !categoryId.isBlank()) {
            allowed = snapshot.dimensionNamesByCategoryId().getOrDefault(categoryId, Set.of());
        }

        List<Map.Entry<String, String>> filtered = new ArrayList<>();
        for (Map.Entry<String, String> e : lookup.dimDisplayByName().entrySet()) {
            String dimName = e.getKey();
            if (allowed != null && !allowed.contains(dimName)) {
                continue;
            }
            String disp = e.getValue();
            // A null or blank keyword keeps every dimension.
            if (keyword != null && !keyword.isBlank()
                    && !SearchText.substringMatch(dimName, disp, keyword)) {
                continue;
            }
            filtered.add(e);
        }
        filtered.sort(Comparator.comparing((Map.Entry<String, String> e) -> normalizeDisplayName(e.getValue(), e.getKey()))
                .thenComparing(Map.Entry::getKey));

        final int total = filtered.size();
        final int from = pageStart(effectivePageNumber, effectivePageSize, total);
        final int to = pageEnd(from, effectivePageSize, total);

        List<Map<String, Object>> items = new ArrayList<>();
        if (from < total) {
            for (Map.Entry<String, String> e : filtered.subList(from, to)) {
                String dimName = e.getKey();
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("dimName", dimName);
                // Unlike the metric rows, a blank display name also falls back to the dimension
                // name here.
                row.put("displayName", normalizeDisplayName(e.getValue(), dimName));

                ThemeSelectionSpec.CategorySelection naturalCategory = snapshot.dimensionCategoryByName().get(dimName);
                ThemeSelectionSpec.CategorySelection coveringCategory = naturalCategory == null
                        ? null : selectedCategories.get(naturalCategory.categoryId());
                if (directSelected.contains(dimName)) {
                    row.put("selectionState", "DIRECT_SELECTED");
                } else if (coveringCategory != null) {
                    row.put("selectionState", "COVERED_BY_CATEGORY");
                    row.put("coveringCategoryId", coveringCategory.categoryId());
                    row.put("coveringCategoryName", coveringCategory.categoryName());
                } else {
                    row.put("selectionState", "AVAILABLE");
                }
                items.add(row);
            }
        }

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("total", total);
        out.put("pageNumber", effectivePageNumber);
        out.put("pageSize", effectivePageSize);
        out.put("hasNext", to < total);
        if (themeId != null) {
            out.put("categorySelectedInTheme", selectedCategory != null);
            if (selectedCategory != null) {
                out.put("selectedCategoryName", selectedCategory.categoryName());
            }
        }
        out.put("data", items);
        return out;
    }

    /**
     * Has no category filter and no sort, so rows follow the iteration order of the map returned
     * by the dataset service. Membership is read from the cached theme index, not from the
     * selection spec.
     */
    public Map<String, Object> listDatasets(String tenantId,
            String keyword,
            int pageNumber,
            int pageSize,
            Long themeId,
            boolean strictTheme) {
        requireTenant(tenantId);
        final int effectivePageNumber = normalizePageNumber(pageNumber);
        final int effectivePageSize = normalizePageSize(pageSize);
        DataTheme theme = requireThemeForTenant(tenantId, themeId, strictTheme);
        Map<String, String> all = datasetService.listCachedDatasetsNameToDisplay(tenantId);
        List<Map.Entry<String, String>> filtered = new ArrayList<>();
        for (Map.Entry<String, String> e : all.entrySet()) {
            if (keyword != null && !keyword.isBlank()
                    && !SearchText.substringMatch(e.getKey(), e.getValue(), keyword)) {
                continue;
            }
            filtered.add(e);
        }

        // Stays empty when there is no theme or its index is not cached, so every row then reports
        // alreadyInTheme as false.
        Set<String> inTheme = Set.of();
        if (theme != null) {
            ThemeIndex idx = themeCache.resolveTheme(tenantId, theme.id());
            if (idx != null) {
                inTheme = idx.datasetNames();
            }
        }

        final int total = filtered.size();
        final int from = pageStart(effectivePageNumber, effectivePageSize, total);
        final int to = pageEnd(from, effectivePageSize, total);
        List<Map<String, Object>> items = new ArrayList<>();
        if (from < total) {
            for (Map.Entry<String, String> e : filtered.subList(from, to)) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("datasetName", e.getKey());
                // Null or empty display names fall back to the dataset name; a display name made
                // only of spaces is kept.
                row.put("displayName", e.getValue() != null && !e.getValue().isEmpty() ? e.getValue() : e.getKey());
                row.put("alreadyInTheme", inTheme.contains(e.getKey()));
                items.add(row);
            }
        }

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("total", total);
        out.put("pageNumber", effectivePageNumber);
        out.put("pageSize", effectivePageSize);
        out.put("hasNext", to < total);
        out.put("data", items);
        return out;
    }

    /**
     * With a resolved theme, counts are the sizes of its cached index, and all zeros if the index
     * is missing. With no theme, including a lenient miss, they are tenant-wide totals from the
     * metric cache and dataset service. Both results are immutable maps.
     */
    public Map<String, Integer> counts(String tenantId, Long themeId, boolean strictTheme) {
        requireTenant(tenantId);
        DataTheme theme = requireThemeForTenant(tenantId, themeId, strictTheme);
        if (theme != null) {
            ThemeIndex idx = themeCache.resolveTheme(tenantId, theme.id());
            if (idx == null) {
                return Map.of("metrics", 0, "dimensions", 0, "datasets", 0);
            }
            return Map.of(
                    "metrics", idx.metricNames().size(),
                    "dimensions", idx.dimNames().size(),
                    "datasets", idx.datasetNames().size());
        }
        MetricCacheService.MetricNameLookup lookup = metricCache.lookupByName(tenantId);
        return Map.of(
                "metrics", metricCache.getAllMetrics(tenantId).size(),
                "dimensions", lookup.dimDisplayByName().size(),
                "datasets", datasetService.listCachedDatasetsNameToDisplay(tenantId).size());
    }

    /**
     * Called for its exception only; the public methods ignore the returned config.
     */
    private TenantConfig requireTenant(String tenantId) {
        TenantConfig tenant = tenantService.findTenant(tenantId);
        if (tenant == null) {
            throw new GatewayNotFoundException("tenant not found: " + tenantId);
        }
        return tenant;
    }

    /**
     * A theme with no stored spec gets a selection built by the codec from the repository's metric
     * and dimension name lists, passed as direct picks; a stored spec is decoded by the codec.
     */
    private ThemeSelectionSpec loadSelection(DataTheme theme) {
        if (theme == null) {
            return ThemeSelectionSpec.empty();
        }
        if (theme.selectionSpec() == null) {
            return codec.legacyDirectOnly(dataThemeRepository.findMetricNames(theme.id()),
                    dataThemeRepository.findDimNames(theme.id()));
        }
        return codec.decodeOrEmpty(theme.selectionSpec());
    }

    /**
     * Returns the theme only when it exists and its tenantId matches; otherwise strict mode throws
     * and lenient mode returns null.
     */
    private DataTheme requireThemeForTenant(String tenantId, Long themeId, boolean strictTheme) {
        if (themeId == null) {
            return null;
        }
        DataTheme theme = dataThemeRepository.findById(themeId);
        if (theme != null && tenantId.equals(theme.tenantId())) {
            return theme;
        }
        if (strictTheme) {
            throw new GatewayNotFoundException("theme not found");
        }
        return null;
    }

    private Map<String, ThemeSelectionSpec.CategorySelection> categoryById(List<ThemeSelectionSpec.CategorySelection> categories) {
        Map<String, ThemeSelectionSpec.CategorySelection> out = new LinkedHashMap<>();
        for (ThemeSelectionSpec.CategorySelection category : categories) {
            out.put(category.categoryId(), category);
        }
        return out;
    }

    /**
     * Shared by the sort keys and the dimension rows so that blank and null display names behave
     * alike.
     */
    private String normalizeDisplayName(String displayName, String fallback) {
        if (displayName == null || displayName.isBlank()) {
            return fallback;
        }
        return displayName;
    }

    /**
     * Page numbers below 1 clamp to 1, so pages are 1-based and the offset is never negative.
     */
    private int normalizePageNumber(int pageNumber) {
        return Math.max(1, pageNumber);
    }

    private int normalizePageSize(int pageSize) {
        return pageSize <= 0 ? DEFAULT_PAGE_SIZE : pageSize;
    }

    /**
     * The offset is computed as a long so huge page numbers cannot overflow; page 50000000 at size
     * 50 is 2.5 billion, which is past any total, so the method returns total.
     */
    private int pageStart(int pageNumber, int pageSize, int total) {
        long offset = (long) (pageNumber - 1) * pageSize;
        if (offset >= total) {
            return total;
        }
        return (int) offset;
    }

    /**
     * The long sum avoids overflow when pageSize is near Integer.MAX_VALUE; the end is capped at
     * total, so subList stays in range.
     */
    private int pageEnd(int from, int pageSize, int total) {
        long end = (long) from + pageSize;
        if (end >= total) {
            return total;
        }
        return (int) end;
    }

    /**
     * Adds the nodes themselves to a new array node, in list order.
     */
    private ArrayNode toArrayNode(List<JsonNode> categories) {
        ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode();
        categories.forEach(arrayNode::add);
        return arrayNode;
    }
}
