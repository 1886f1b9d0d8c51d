package com.renvanex.gateway.dimension.service;

import com.renvanex.gateway.config.GatewayProperties;
import com.renvanex.gateway.dimension.model.DimensionInfo;
import com.renvanex.gateway.metric.model.MetricIndex;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.renvanex.gateway.theme.model.ThemeIndex;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Tiered keyword dispatch to {@link DimensionSearchService} +
 * {@link DimensionValueRecallService}.
 *
 * <pre>
 *   Tier 1  text ranking of the candidates (with locally cached value hits)
 *   Tier 2  if Tier 1 empty AND value escalation enabled:
 *           value-recall probe over the caller-provided candidates
 * </pre>
 */
@Service
public class DimensionKeywordSearchService {

    private static final Logger log = LoggerFactory.getLogger(DimensionKeywordSearchService.class);

    private final DimensionSearchService ranker;
    private final DimensionValueRecallService recall;
    private final GatewayProperties properties;

    public DimensionKeywordSearchService(DimensionSearchService ranker,
                                           DimensionValueRecallService recall,
                                           GatewayProperties properties) {
        this.ranker = ranker;
        this.recall = recall;
        this.properties = properties;
    }

    /**
     * One dimension card row in the result list. {@code values} holds either
     * the probe hit's values (Tier 2), the locally matched values (Tier 1),
     * or the dim's cached sample values; {@code hasMore} tells whether the
     * list was cut.
     */
    public record DimMatch(DimensionInfo dim,
                           List<String> values,
                           boolean hasMore) {
        /**
         * Null sample values become an empty list. A sample row never reports hasMore.
         */
        static DimMatch sample(DimensionInfo d) {
            return new DimMatch(d,
                    d.sampleValues() == null ? List.of() : d.sampleValues(),
                    false);
        }
    }

    /**
     * Result of one keyword search (Tier 1 OR Tier 2).
     */
    public record SearchResult(List<DimMatch> dims,
                               List<String> cannotConfirm) {
        public static SearchResult dimsOnly(List<DimensionInfo> dims) {
            return new SearchResult(dims.stream().map(DimMatch::sample).toList(), List.of());
        }
    }

    /**
     * Single-keyword search against the supplied candidate dimensions.
     * Tier 1 first; escalates to value recall only when Tier 1 has zero
     * hits AND the value-escalation switch is on.
     *
     * @param tenant     tenant config
     * @param candidates dim index entries to search over
     * @param keyword    search keyword; {@code null}/blank → returns ALL candidates
     *                   with their cached sample values
     * @param authType   forwarded to the value-recall probe
     * @param authValue  paired with {@code authType}
     */
    public SearchResult search(TenantConfig tenant,
                                List<DimensionInfo> candidates,
                                String keyword,
                                String authType,
                                String authValue) {
        if (candidates == null || candidates.isEmpty()) {
            return SearchResult.dimsOnly(List.of());
        }
        // The tenant's own sample size is used, with the global cache setting as the fallback. The
        // same cap applies to all three value paths in toView.
        int cap = tenant.getEffectiveSampleValuesSize(
                properties.getCache().getSampleValuesSize());

        // No keyword → return all candidates with their sample values.
        if (keyword == null || keyword.isBlank()) {
            // With no highlight and no probe hit, every row takes the sample-value path.
            List<DimMatch> all = candidates.stream()
                    .map(d -> toView(tenant, d, keyword, false, /*probeHit*/ null, cap))
                    .toList();
            return new SearchResult(all, List.of());
        }

        // Tier 1: text ranking via DimensionSearchService, informed by local value hits.
        Set<String> candidateNames = candidates.stream()
                .map(DimensionInfo::dimName).collect(Collectors.toSet());
        // localHits is keyed by dimName. Its keys decide below which Tier 1 rows show matched
        // values rather than samples.
        Map<String, String> localHits = recall.localHits(tenant.getId(), candidateNames, keyword);
        List<DimensionSearchService.RankedDim> tier1Ranked = ranker.rankText(
                tenant.getId(), candidates, keyword, localHits);
        List<DimensionInfo> tier1 = tier1Ranked.stream()
                .map(DimensionSearchService.RankedDim::dim).toList();

        // An empty Tier 1 is returned as it is when escalation is off. Tier 2 runs only when both
        // conditions hold.
        if (!tier1.isEmpty() || !properties.getSearch().isValueEscalationEnabled()) {
            // A tier-1 dim shows its locally matched values iff the local match
            // found the keyword among its cached values.
            List<DimMatch> hits = tier1.stream()
                    .map(d -> toView(tenant, d, keyword,
                            localHits.containsKey(d.dimName()),
                            /*probeHit*/ null, cap))
                    .toList();
            return new SearchResult(hits, List.of());
        }

        // Tier 2: value recall probe over the caller's candidates.
        DimensionValueRecallService.ProbeResult probe =
                recall.probe(tenant, candidates, keyword, authType, authValue);

        // Order probe hits by match strength (EXACT > PREFIX > others), then by name.
        List<DimensionInfo> confirmed = candidates.stream()
                .filter(d -> probe.hits().containsKey(d.dimName()))
                .sorted(Comparator
                        .<DimensionInfo>comparingInt(d -> matchRank(probe.hits().get(d.dimName()).matchType())).reversed()
                        .thenComparing(DimensionInfo::dimName))
                .toList();
        // reversed() applies only to the rank comparator, so rows go EXACT, then PREFIX, then
        // others, with ties in ascending dimName. Candidates without a probe hit are dropped here;
        // any the probe could not decide arrive in cannotConfirm.
        List<DimMatch> tier2View = confirmed.stream()
                .map(d -> toView(tenant, d, keyword, /*sample-highlight*/ false, probe.hits().get(d.dimName()), cap))
                .toList();
        log.info("Dim value escalation [tenant={} kw='{}' candidates={} confirmed={} cannotConfirm={}]",
                tenant.getId(), keyword, candidates.size(), tier2View.size(), probe.cannotConfirm().size());
        return new SearchResult(tier2View, probe.cannotConfirm());
    }

    /**
     * Render one card row. Three value-population paths, in priority:
     *
     * <ol>
     *   <li><b>Tier 2</b> ({@code probeHit != null}): the probe hit's values,
     *       capped at {@code cap}.</li>
     *   <li><b>Tier 1 with local hits</b>:
     *       {@link DimensionValueRecallService#localMatchValues} filters the
     *       dim's cached values for the keyword.</li>
     *   <li><b>Default</b>: fall back to cached sample values, capped at
     *       {@code cap}.</li>
     * </ol>
     *
     * <p>{@code sampleHighlight} is only consulted for case 2 above.</p>
     */
    private DimMatch toView(TenantConfig tenant,
                             DimensionInfo d,
                             String keyword,
                             boolean sampleHighlight,
                             DimensionValueRecallService.ProbeHit probeHit,
                             int cap) {
        if (probeHit != null) {
            List<String> values = probeHit.values();
            // Probe values are cut to cap. For example, 12 values with cap 10 gives the first 10
            // and hasMore=true.
            return new DimMatch(d, cap(values, cap), values.size() > cap);
        }
        if (sampleHighlight) {
            DimensionValueRecallService.ValuePreview p =
                    recall.localMatchValues(tenant.getId(), d.dimName(), keyword, cap);
            // An empty local match falls through to the cached samples.
            if (!p.values().isEmpty()) {
                return new DimMatch(d, p.values(), p.hasMore());
            }
        }
        List<String> sample = d.sampleValues() == null ? List.of() : d.sampleValues();
        return new DimMatch(d, cap(sample, cap), sample.size() >= cap);
    }

    private static List<String> cap(List<String> values, int n) {
        // Lists within the cap are returned as they are. Longer ones become an immutable copy of
        // the first n entries.
        return values.size() > n ? List.copyOf(values.subList(0, n)) : values;
    }

    /**
     * Batch path: run {@link #search} per metric, return per-metric
     * results PLUS the cross-metric intersection (dims matched on every metric).
     * Each metric runs independently, including its own escalation.
     */
    public BatchResult batchSearch(TenantConfig tenant,
                                    List<MetricIndex> metrics,
                                    String keyword,
                                    ThemeIndex theme,
                                    String authType,
                                    String authValue) {
        // Insertion order follows the metrics list. The first metric's results supply the
        // intersection rows and their order.
        Map<MetricIndex, List<DimMatch>> perMetric = new LinkedHashMap<>();
        // Cannot-confirm names are deduplicated across metrics and keep first-seen order.
        LinkedHashSet<String> cannotConfirmUnion = new LinkedHashSet<>();

        for (MetricIndex m : metrics) {
            // A theme narrows each metric's candidates before searching. A null theme leaves them
            // unchanged.
            List<DimensionInfo> filtered = narrowByTheme(m.dimensions(), theme);
            SearchResult r = search(tenant, filtered, keyword, authType, authValue);
            perMetric.put(m, r.dims());
            cannotConfirmUnion.addAll(r.cannotConfirm());
        }

        // Intersection: dims that appear on every metric's result list (by dimName).
        Set<String> intersectionNames = perMetric.values().stream()
                .map(list -> list.stream().map(dm -> dm.dim().dimName())
                        .collect(Collectors.toSet()))
                .reduce((a, b) -> { a.retainAll(b); return a; })
                .orElse(Set.of());
        // Pick representative DimMatch entries from the first metric's matches.
        List<DimMatch> firstDims = perMetric.values().stream().findFirst().orElse(List.of());
        // With no metrics the intersection is empty. With one metric it is that metric's full
        // list. A single metric with no matches empties it. Rows and their values come from the
        // first metric's search.
        List<DimMatch> intersection = firstDims.stream()
                .filter(dm -> intersectionNames.contains(dm.dim().dimName()))
                .toList();

        return new BatchResult(perMetric, intersection, List.copyOf(cannotConfirmUnion));
    }

    private static List<DimensionInfo> narrowByTheme(List<DimensionInfo> dims, ThemeIndex theme) {
        if (dims == null) return List.of();
        if (theme == null) return dims;
        Set<String> allowed = theme.dimNames();
        return dims.stream().filter(d -> allowed.contains(d.dimName())).toList();
    }

    /**
     * Composite result: per-metric dims + cross-metric intersection.
     */
    public record BatchResult(
            Map<MetricIndex, List<DimMatch>> perMetric,
            List<DimMatch> intersection,
            List<String> cannotConfirm) {
    }

    private static int matchRank(String m) {
        // A null match type ranks 0, the same as any unrecognized type.
        return switch (m == null ? "" : m) {
            case "EXACT" -> 2;
            case "PREFIX" -> 1;
            default -> 0;
        };
    }
}
