/*
 * Annotates a metric's raw attribution knowledge (factor trees, dimension level lists and
 * correlations) with display names and a missing flag, resolved through a lookup of metric and
 * dimension names. enrich first decides which sections to build from knowledgeType. It can keep
 * only the default factors and dimensions. It shares one TruncationFlag across the recursive walks
 * of all factor trees, so a cut in any of them marks the whole response as truncated.
 * emptyWithError returns the same response shape with empty sections and an error message.
 */
package com.renvanex.gateway.attribution.service;

import com.renvanex.gateway.attribution.model.AttributionCorrelation;
import com.renvanex.gateway.attribution.model.AttributionDimension;
import com.renvanex.gateway.attribution.model.AttributionFactor;
import com.renvanex.gateway.attribution.model.AttributionKnowledgeResponse;
import com.renvanex.gateway.attribution.model.AttributionLevel;
import com.renvanex.gateway.attribution.model.AttributionTree;
import com.renvanex.gateway.metric.model.MetricIndex;
import com.renvanex.gateway.metric.service.MetricCacheService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.springframework.stereotype.Component;

@Component
public class AttributionEnricher {

    /**
     * The root tree is walked at depth 0, so only nodes at depths 0 through 9 keep their items; a
     * node reached at depth 10 is emptied.
     */
    private static final int MAX_TREE_DEPTH = 10;

    public AttributionKnowledgeResponse enrich(String metricName,
                                               List<AttributionFactor> factors,
                                               List<AttributionDimension> dimensions,
                                               List<AttributionCorrelation> correlations,
                                               MetricCacheService.MetricNameLookup lookup,
                                               String knowledgeType,
                                               boolean onlyDefault) {
        // A metric missing from the lookup is not an error here; its display name is simply null.
        MetricIndex self = lookup.metricByName().get(metricName);
        String selfDisplay = self != null ? self.displayName() : null;

        // Created per call and passed into every factor tree walk, so its final value says whether
        // any tree was cut.
        TruncationFlag flag = new TruncationFlag();

        // Sections left out by knowledgeType become empty lists, never null; the onlyDefault
        // filter applies only to factors and dimensions, not correlations.
        List<AttributionFactor> outFactors = shouldInclude(knowledgeType, "factors")
                ? enrichFactors(filterOnlyDefault(factors, onlyDefault, AttributionFactor::isDefault), lookup, flag)
                : List.of();
        List<AttributionDimension> outDims = shouldInclude(knowledgeType, "dimensions")
                ? enrichDimensions(filterOnlyDefault(dimensions, onlyDefault, AttributionDimension::isDefault), lookup)
                : List.of();
        List<AttributionCorrelation> outCors = shouldInclude(knowledgeType, "correlations")
                ? enrichCorrelations(correlations, lookup)
                : List.of();

        // A null error marks a normal result, unlike emptyWithError.
        return new AttributionKnowledgeResponse(metricName, selfDisplay,
                outFactors, outDims, outCors, flag.truncated, null);
    }

    public AttributionKnowledgeResponse emptyWithError(String metricName, String error) {
        return new AttributionKnowledgeResponse(metricName, null,
                List.of(), List.of(), List.of(), false, error);
    }

    /**
     * For example, "Factors" builds factors and leaves the other two sections empty, while an
     * unrecognised value such as "x" leaves all three empty.
     */
    private boolean shouldInclude(String knowledgeType, String section) {
        return knowledgeType == null || "all".equalsIgnoreCase(knowledgeType)
                || section.equalsIgnoreCase(knowledgeType);
    }

    private <T> List<T> filterOnlyDefault(List<T> in, boolean onlyDefault,
                                          java.util.function.Predicate<T> isDefault) {
        // Returns the caller's list itself when no filtering is needed; otherwise toList gives a
        // new unmodifiable list.
        if (!onlyDefault) return in;
        return in.stream().filter(isDefault).toList();
    }

    private List<AttributionFactor> enrichFactors(List<AttributionFactor> raw,
                                                  MetricCacheService.MetricNameLookup lookup,
                                                  TruncationFlag flag) {
        List<AttributionFactor> out = new ArrayList<>(raw.size());
        for (AttributionFactor f : raw) {
            AttributionTree enrichedTree = enrichTree(f.tree(), lookup, 0, flag);
            // Every field is copied as is; only the tree is replaced by its enriched copy.
            out.add(new AttributionFactor(
                    f.id(), f.tenantId(), f.metricName(), f.name(), f.isDefault(), f.enabled(),
                    enrichedTree, f.remark(), f.updatedAt(), f.updatedBy()
            ));
        }
        return out;
    }

    private AttributionTree enrichTree(AttributionTree tree,
                                       MetricCacheService.MetricNameLookup lookup,
                                       int depth,
                                       TruncationFlag flag) {
        if (tree == null) return null;
        // For a chain twelve levels deep, depths 0 to 9 are enriched, the depth 10 node keeps its
        // expression with no items, and deeper levels are never visited.
        if (depth >= MAX_TREE_DEPTH) {
            flag.truncated = true;
            // 层级过深，留空 children
            return new AttributionTree(tree.expression(), List.of());
        }
        List<AttributionTree.Item> enriched = new ArrayList<>(tree.items().size());
        for (AttributionTree.Item it : tree.items()) {
            MetricIndex m = lookup.metricByName().get(it.metricName());
            String display = m != null ? m.displayName() : null;
            // display and missing both come from the single map lookup, so missing is true exactly
            // when display came from no entry.
            boolean missing = (m == null);
            // Recursion happens only for items with children, one level deeper each time.
            AttributionTree child = (it.children() != null)
                    ? enrichTree(it.children(), lookup, depth + 1, flag) : null;
            enriched.add(new AttributionTree.Item(it.metricName(), display, missing, child));
        }
        return new AttributionTree(tree.expression(), enriched);
    }

    private List<AttributionDimension> enrichDimensions(List<AttributionDimension> raw,
                                                        MetricCacheService.MetricNameLookup lookup) {
        List<AttributionDimension> out = new ArrayList<>(raw.size());
        for (AttributionDimension d : raw) {
            List<AttributionLevel> enrichedLevels = new ArrayList<>(d.levels().size());
            for (AttributionLevel l : d.levels()) {
                String display = lookup.dimDisplayByName().get(l.dimensionName());
                // Uses containsKey rather than the null display, so a name present with a null
                // value gives a null display but missing stays false.
                boolean missing = !lookup.dimDisplayByName().containsKey(l.dimensionName());
                enrichedLevels.add(new AttributionLevel(l.dimensionName(), display, missing));
            }
            out.add(new AttributionDimension(
                    d.id(), d.tenantId(), d.metricName(), d.name(), d.isDefault(), d.enabled(),
                    enrichedLevels, d.remark(), d.updatedAt(), d.updatedBy()
            ));
        }
        return out;
    }

    private List<AttributionCorrelation> enrichCorrelations(List<AttributionCorrelation> raw,
                                                            MetricCacheService.MetricNameLookup lookup) {
        List<AttributionCorrelation> out = new ArrayList<>(raw.size());
        for (AttributionCorrelation c : raw) {
            // Only the related metric is resolved; the correlation's own metricName is copied
            // unchanged.
            MetricIndex rel = lookup.metricByName().get(c.relatedMetric());
            String display = rel != null ? rel.displayName() : null;
            boolean missing = (rel == null);
            out.add(new AttributionCorrelation(
                    c.id(), c.tenantId(), c.metricName(), c.relatedMetric(), display, missing,
                    c.direction(), c.description(), c.enabled(), c.updatedAt(), c.updatedBy()
            ));
        }
        return out;
    }

    /** 可变截断标志。 */
    private static class TruncationFlag {
        /**
         * Starts false and is only ever set to true, so one truncated tree cannot be undone by a
         * later one.
         */
        boolean truncated = false;
    }
}
