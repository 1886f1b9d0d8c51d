/*
 * Resolves a tenant's theme member names (metrics, dimensions and datasets) into display-ready
 * members, flags names that no longer resolve, and builds the category trees and keyword-filtered
 * pages built from them. Each entry point first builds a fresh MetricLookup from the tenant's
 * cached metrics, or a dataset name-to-display map. It then renders every requested name through
 * that index, so one request pays for one index build. Category trees also read the tenant's
 * resource snapshot to expand selected categories into member names. Apart from the injected
 * services, no state is kept between calls.
 */
package com.renvanex.gateway.theme.service;

import com.renvanex.gateway.can.service.DatasetService;
import com.renvanex.gateway.metric.model.MetricIndex;
import com.renvanex.gateway.metric.service.MetricCacheService;
import com.renvanex.gateway.search.SearchText;
import com.renvanex.gateway.theme.dto.ThemeSelectionTree;
import com.renvanex.gateway.theme.model.ThemeSelectionSpec;
import com.renvanex.gateway.theme.service.DataThemeService.PagedMembers;
import com.renvanex.gateway.theme.service.DataThemeService.ThemeMember;
import com.renvanex.gateway.theme.service.ThemeResourceSnapshotCatalog.TenantSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ThemeMemberCatalog {
    private final MetricCacheService metricCache;
    private final DatasetService datasetService;
    private final ThemeResourceSnapshotCatalog snapshotCatalog;

    ThemeMemberCatalog(MetricCacheService metricCache,
                       DatasetService datasetService,
                       ThemeResourceSnapshotCatalog snapshotCatalog) {
        this.metricCache = metricCache;
        this.datasetService = datasetService;
        this.snapshotCatalog = snapshotCatalog;
    }

    /**
     * Gathers everything a theme detail view needs in one pass, building the metric index, the
     * snapshot and the dataset display map once and sharing them across the flat lists and the
     * trees. The flat lists follow the order of the given names, while the metric and dimension
     * trees are driven by the selection spec instead, so the two can differ.
     */
    DetailMembers detailMembers(String tenantId,
                                ThemeSelectionSpec selection,
                                List<String> metricNames,
                                List<String> dimensionNames,
                                List<String> datasetNames) {
        var lookup = indexMetrics(tenantId);
        var snapshot = snapshotCatalog.load(tenantId);
        var datasetDisplayByName = cachedDatasetDisplayByName(tenantId, datasetNames);

        var metrics = new ArrayList<ThemeMember>(metricNames.size());
        for (var key : metricNames) {
            metrics.add(lookup.renderMetric(key));
        }

        var dimensions = new ArrayList<ThemeMember>(dimensionNames.size());
        for (var key : dimensionNames) {
            dimensions.add(lookup.renderDim(key));
        }

        return new DetailMembers(
                metrics,
                dimensions,
                datasetMembers(datasetNames, datasetDisplayByName),
                buildMetricTree(selection.metrics(), snapshot, lookup),
                buildDimensionTree(selection.dimensions(), snapshot, lookup),
                buildDatasetTree(datasetNames, datasetDisplayByName)
        );
    }

    List<ThemeMember> metricMembers(String tenantId, List<String> metricNames) {
        var lookup = indexMetrics(tenantId);
        var members = new ArrayList<ThemeMember>(metricNames.size());
        for (var key : metricNames) {
            members.add(lookup.renderMetric(key));
        }
        return members;
    }

    List<ThemeMember> dimensionMembers(String tenantId, List<String> dimensionNames) {
        var lookup = indexMetrics(tenantId);
        var members = new ArrayList<ThemeMember>(dimensionNames.size());
        for (var key : dimensionNames) {
            members.add(lookup.renderDim(key));
        }
        return members;
    }

    List<ThemeMember> datasetMembers(String tenantId, List<String> datasetNames) {
        return datasetMembers(datasetNames, cachedDatasetDisplayByName(tenantId, datasetNames));
    }

    PagedMembers pageMetrics(String tenantId, List<String> metricNames, String keyword, int pageNumber, int pageSize) {
        var lookup = indexMetrics(tenantId);
        // The display function feeds the keyword filter and the render function builds the members
        // on the chosen page, so both must read the same lookup.
        return page(metricNames, keyword, pageNumber, pageSize, lookup::displayMetric, lookup::renderMetric);
    }

    PagedMembers pageDimensions(String tenantId, List<String> dimensionNames, String keyword, int pageNumber, int pageSize) {
        var lookup = indexMetrics(tenantId);
        return page(dimensionNames, keyword, pageNumber, pageSize, lookup::displayDim, lookup::renderDim);
    }

    PagedMembers pageDatasets(String tenantId, List<String> datasetNames, String keyword, int pageNumber, int pageSize) {
        // The map is fetched once and captured by both lambdas; a name absent from it is matched
        // by its own name and rendered as missing.
        var displayByName = cachedDatasetDisplayByName(tenantId, datasetNames);
        return page(
                datasetNames,
                keyword,
                pageNumber,
                pageSize,
                key -> displayByName.getOrDefault(key, key),
                key -> renderDataset(key, displayByName)
        );
    }

    /**
     * Missing means the name has no entry in the map at all, while an entry whose display text is
     * null or empty still counts as present and shows the raw name. For example, with a map
     * holding only sales mapped to empty text, sales renders as present with display sales, and
     * orders renders as missing with display orders.
     */
    private ThemeMember renderDataset(String name, Map<String, String> displayByName) {
        var raw = displayByName.get(name);
        var missing = !displayByName.containsKey(name);
        return new ThemeMember(
                name,
                raw == null || raw.isEmpty() ? name : raw,
                missing
        );
    }

    /**
     * Indexes the tenant's cached metrics by name and collects a dimension display map from the
     * dimensions each metric carries. A metric with a null name is left out of the metric index,
     * but its dimensions are still collected.
     */
    private MetricLookup indexMetrics(String tenantId) {
        var byName = new HashMap<String, MetricIndex>();
        var dimDisplayByName = new HashMap<String, String>();
        for (var metric : metricCache.getAllMetrics(tenantId)) {
            if (metric.metricName() != null) {
                byName.put(metric.metricName(), metric);
            }
            if (metric.dimensions() == null) {
                continue;
            }
            for (var dimension : metric.dimensions()) {
                // putIfAbsent keeps the first display name seen for a dimension shared by several
                // metrics. Because HashMap treats a key mapped to null as absent, a null display
                // name is overwritten by a later non-null one. A dimension whose only display
                // names are null still counts as present and renders under its own name.
                dimDisplayByName.putIfAbsent(dimension.dimName(), dimension.displayName());
            }
        }
        return new MetricLookup(byName, dimDisplayByName);
    }

    /**
     * Category groups come from the snapshot's category-to-metric map and direct leaves from the
     * names picked one by one in the spec; both render through the same lookup, so missing metrics
     * are flagged the same way in each part.
     */
    private ThemeSelectionTree buildMetricTree(ThemeSelectionSpec.Bucket bucket,
                                               TenantSnapshot snapshot,
                                               MetricLookup lookup) {
        return new ThemeSelectionTree(
                buildCategoryGroups(bucket.categories(), snapshot.metricNamesByCategoryId(), lookup::renderMetricLeaf),
                buildDirectLeaves(bucket.direct(), lookup::renderMetricDirectLeaf)
        );
    }

    /**
     * Mirrors buildMetricTree using the snapshot's dimension map and the dimension renderers.
     */
    private ThemeSelectionTree buildDimensionTree(ThemeSelectionSpec.Bucket bucket,
                                                  TenantSnapshot snapshot,
                                                  MetricLookup lookup) {
        return new ThemeSelectionTree(
                buildCategoryGroups(bucket.categories(), snapshot.dimensionNamesByCategoryId(), lookup::renderDimLeaf),
                buildDirectLeaves(bucket.direct(), lookup::renderDimDirectLeaf)
        );
    }

    /**
     * Datasets have no categories, so the tree holds only direct leaves, one per name in input
     * order, with the missing flag set as in renderDataset.
     */
    private ThemeSelectionTree buildDatasetTree(List<String> datasetNames, Map<String, String> displayByName) {
        return new ThemeSelectionTree(
                List.of(),
                buildDirectLeaves(datasetNames, key -> {
                    var member = renderDataset(key, displayByName);
                    return new ThemeSelectionTree.DirectMemberLeaf(
                            member.key(),
                            member.displayName(),
                            member.isMissing()
                    );
                })
        );
    }

    private List<ThemeMember> datasetMembers(List<String> datasetNames, Map<String, String> displayByName) {
        var members = new ArrayList<ThemeMember>(datasetNames.size());
        for (var datasetName : datasetNames) {
            members.add(renderDataset(datasetName, displayByName));
        }
        return members;
    }

    /**
     * Expands each selected category into its member names from the snapshot. Set iteration order
     * is not guaranteed, so names are sorted to give a stable listing. A category id absent from
     * the snapshot, for example because none is loaded yet, yields a group with count 0 and no
     * members rather than an error. The count always equals the member list size, and the returned
     * list cannot be modified.
     */
    private List<ThemeSelectionTree.CategoryGroup> buildCategoryGroups(
            List<ThemeSelectionSpec.CategorySelection> categories,
            Map<String, Set<String>> namesByCategoryId,
            java.util.function.Function<String, ThemeSelectionTree.ResourceLeaf> renderLeaf) {
        var groups = new ArrayList<ThemeSelectionTree.CategoryGroup>(categories.size());
        for (var category : categories) {
            var sortedNames = namesByCategoryId.getOrDefault(category.categoryId(), Set.of()).stream()
                    .sorted()
                    .toList();
            var members = new ArrayList<ThemeSelectionTree.ResourceLeaf>(sortedNames.size());
            for (var name : sortedNames) {
                members.add(renderLeaf.apply(name));
            }
            groups.add(new ThemeSelectionTree.CategoryGroup(
                    category.categoryId(),
                    category.categoryName(),
                    members.size(),
                    members
            ));
        }
        return List.copyOf(groups);
    }

    /**
     * Renders the picked names one to one in the spec's order, duplicates included, into an
     * unmodifiable list.
     */
    private List<ThemeSelectionTree.DirectMemberLeaf> buildDirectLeaves(
            List<String> direct,
            java.util.function.Function<String, ThemeSelectionTree.DirectMemberLeaf> renderLeaf) {
        var leaves = new ArrayList<ThemeSelectionTree.DirectMemberLeaf>(direct.size());
        for (var name : direct) {
            leaves.add(renderLeaf.apply(name));
        }
        return List.copyOf(leaves);
    }

    /**
     * Filters first, then slices one page and renders only that slice, so render cost grows with
     * page size rather than with list size.
     */
    private PagedMembers page(List<String> all,
                              String keyword,
                              int pageNumber,
                              int pageSize,
                              java.util.function.Function<String, String> displayName,
                              java.util.function.Function<String, ThemeMember> render) {
        // A keyword that normalizes to empty skips filtering and pages the full list; otherwise a
        // name is kept when SearchText matches the keyword against the name and its display text.
        var needle = SearchText.normalize(keyword);
        var filtered = needle.isEmpty()
                ? all
                : all.stream().filter(key -> SearchText.substringMatch(key, displayName.apply(key), keyword)).toList();
        var total = filtered.size();
        // Page numbers below 1 clamp to the first page, and a non-positive size falls back to 50.
        // Example: 120 matches, page 3, size 50 gives from 100, to 120 and a false last flag; page
        // 2 gives from 50, to 100 and true; page 4 starts at 150, clamps to 120 and returns no
        // items.
        var effectivePage = Math.max(1, pageNumber);
        var effectiveSize = pageSize <= 0 ? 50 : pageSize;
        var from = pageStart(effectivePage, effectiveSize, total);
        var to = pageEnd(from, effectiveSize, total);
        var items = new ArrayList<ThemeMember>(to - from);
        for (var i = from; i < to; i++) {
            items.add(render.apply(filtered.get(i)));
        }
        // The last argument is true only when matches remain after this page.
        return new PagedMembers(total, effectivePage, effectiveSize, to < total, items);
    }

    private Map<String, String> cachedDatasetDisplayByName(String tenantId, List<String> datasetNames) {
        // An empty name list skips the dataset service call and yields an empty map.
        return datasetNames.isEmpty() ? Map.of() : datasetService.listCachedDatasetsNameToDisplay(tenantId);
    }

    /**
     * The offset is computed in long, so a large page number times size cannot overflow int; an
     * offset at or past the end clamps to total, giving an empty page instead of an index error.
     */
    private int pageStart(int pageNumber, int pageSize, int total) {
        var offset = (pageNumber - 1L) * pageSize;
        if (offset >= total) {
            return total;
        }
        return (int) offset;
    }

    /**
     * Widens to long before adding so that from plus size cannot wrap negative, then clamps the
     * exclusive end to total.
     */
    private int pageEnd(int from, int pageSize, int total) {
        var endExclusive = (long) from + pageSize;
        if (endExclusive >= total) {
            return total;
        }
        return (int) endExclusive;
    }

    /**
     * Per-request index built by indexMetrics. Each display method falls back to the raw name when
     * no display text is known, and missing means the name is not in the index.
     */
    private record MetricLookup(Map<String, MetricIndex> byName,
                                Map<String, String> dimDisplayByName) {
        /**
         * Falls back to the name when the metric is unknown or has a null display name.
         */
        String displayMetric(String metricName) {
            var metric = byName.get(metricName);
            return metric == null || metric.displayName() == null ? metricName : metric.displayName();
        }

        String displayDim(String dimensionName) {
            var raw = dimDisplayByName.get(dimensionName);
            return raw == null ? dimensionName : raw;
        }

        /**
         * Missing depends only on whether the name is indexed, not on whether it has a display
         * name.
         */
        ThemeMember renderMetric(String metricName) {
            var metric = byName.get(metricName);
            return new ThemeMember(metricName, displayMetric(metricName), metric == null);
        }

        /**
         * Missing is judged by key presence, so a dimension indexed with a null display name is
         * present but shown by its own name.
         */
        ThemeMember renderDim(String dimensionName) {
            var missing = !dimDisplayByName.containsKey(dimensionName);
            return new ThemeMember(dimensionName, displayDim(dimensionName), missing);
        }

        /**
         * The four leaf adapters copy a rendered member into the tree leaf types, so trees and
         * flat lists always agree on display name and missing flag.
         */
        ThemeSelectionTree.ResourceLeaf renderMetricLeaf(String metricName) {
            var member = renderMetric(metricName);
            return new ThemeSelectionTree.ResourceLeaf(member.key(), member.displayName(), member.isMissing());
        }

        ThemeSelectionTree.ResourceLeaf renderDimLeaf(String dimensionName) {
            var member = renderDim(dimensionName);
            return new ThemeSelectionTree.ResourceLeaf(member.key(), member.displayName(), member.isMissing());
        }

        ThemeSelectionTree.DirectMemberLeaf renderMetricDirectLeaf(String metricName) {
            var member = renderMetric(metricName);
            return new ThemeSelectionTree.DirectMemberLeaf(member.key(), member.displayName(), member.isMissing());
        }

        ThemeSelectionTree.DirectMemberLeaf renderDimDirectLeaf(String dimensionName) {
            var member = renderDim(dimensionName);
            return new ThemeSelectionTree.DirectMemberLeaf(member.key(), member.displayName(), member.isMissing());
        }
    }

    /**
     * Result of detailMembers: three flat member lists in request order, plus one selection tree
     * per kind.
     */
    record DetailMembers(
            List<ThemeMember> metrics,
            List<ThemeMember> dimensions,
            List<ThemeMember> datasets,
            ThemeSelectionTree metricSelectionTree,
            ThemeSelectionTree dimensionSelectionTree,
            ThemeSelectionTree datasetSelectionTree) {}
}
