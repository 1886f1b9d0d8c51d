/*
 * Keeps one immutable search snapshot per tenant and answers keyword searches against it. rebuild
 * reads the tenant's metrics from the cache service and its metric aliases from the synonym
 * service, refreshes the tenant's domain terms, turns each metric into an IndexedDoc through the
 * doc factory, and publishes metrics, docs, name forms and index stats with a single map put. The
 * reload methods first rewrite descText inside the metric cache and only then rebuild, so the new
 * snapshot indexes the rewritten text. search reads only the current snapshot: a blank keyword
 * lists online metrics, and any other keyword scores each online metric, flags exact and prefix
 * name matches, can rescue a metric by fuzzy name match, then filters and ranks.
 */
package com.renvanex.gateway.metric.service;

import com.renvanex.gateway.config.GatewayProperties;
import com.renvanex.gateway.dimension.model.DimensionInfo;
import com.renvanex.gateway.metric.model.MetricIndex;
import com.renvanex.gateway.metric.model.MetricInfo;
import com.renvanex.gateway.search.AnalyzedQuery;
import com.renvanex.gateway.search.DomainTermIndex;
import com.renvanex.gateway.search.IndexedDoc;
import com.renvanex.gateway.search.RankingStrategy;
import com.renvanex.gateway.search.SearchText;
import com.renvanex.gateway.search.TenantSearchIndex;
import com.renvanex.gateway.search.TextAnalyzer;
import com.renvanex.gateway.synonym.service.SynonymService;
import com.renvanex.gateway.tenant.model.TenantAttributeSelections;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.renvanex.gateway.tenant.service.TenantService;
import com.renvanex.gateway.theme.model.ThemeIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 指标检索服务 —— 由 {@link RankingStrategy} 对租户内每个在线指标打分，辅以名称 exact / prefix 判据
 * 与可选的名称模糊匹配兜底。
 * <ul>
 *   <li><b>快照式发布</b>：每租户 TenantBundle（指标列表 + 文档映射 + 名称变体 + 索引）整体构建后一次性替换，
 *       检索只读单个快照引用，见到的数据同源一致；</li>
 *   <li><b>分数门槛</b>：非 exact / prefix 命中且 score ≤ minScore 的指标被丢弃。</li>
 * </ul>
 * <p>评分与索引的线程安全由 {@link RankingStrategy} / {@link TenantSearchIndex}
 * 的契约保证。唯一可变状态是按租户键的 {@link #bundles}，由 reload/evict/rebuild 写、
 * 由检索读；{@link #rebuild} 构建中间结构均在局部完成、末了整体替换。
 */
@Service
public class MetricSearchService {

    private static final Logger log = LoggerFactory.getLogger(MetricSearchService.class);

    private final MetricCacheService cacheService;
    private final TenantService tenantService;
    private final SynonymService synonymService;
    private final TextAnalyzer analyzer;
    private final DomainTermIndex domainTermIndex;
    private final MetricDocFactory docFactory;
    private final RankingStrategy scorer;
    private final GatewayProperties properties;
    /**
     * Score threshold; the constructor fixes it at 0.0, so a metric without an exact or prefix
     * name match must score strictly above zero to be returned.
     */
    private final double minScore;

    /** 名称模糊匹配（typo 兜底）命中时给出的固定分数。 */
    private static final double FUZZY_NAME_SCORE = 0.5;

    /** 名称模糊匹配允许的编辑距离上限。 */
    private static final int NAME_FUZZY_MAX_EDITS = 1;

    /**
     * 租户搜索 bundle：四者由同一次 rebuild 生成，作为一个快照整体切换，
     * 避免 search 观察到「部分新部分旧」的混合态。surfaces 不含 metricCode，只用 metricName/displayName/alias。
     */
    private record TenantBundle(
            List<MetricIndex> metrics,
            Map<String, IndexedDoc> docs,
            Map<String, List<String>> surfaces,
            TenantSearchIndex stats
    ) {}

    /** 每租户快照化索引；rebuild 新建 bundle 整体替换。 */
    private final ConcurrentHashMap<String, TenantBundle> bundles = new ConcurrentHashMap<>();

    public MetricSearchService(MetricCacheService cacheService, GatewayProperties gatewayProperties,
                               TenantService tenantService, SynonymService synonymService,
                               TextAnalyzer analyzer, DomainTermIndex domainTermIndex,
                               MetricDocFactory docFactory, RankingStrategy scorer) {
        this.cacheService = cacheService;
        this.tenantService = tenantService;
        this.synonymService = synonymService;
        this.analyzer = analyzer;
        this.domainTermIndex = domainTermIndex;
        this.docFactory = docFactory;
        this.scorer = scorer;
        this.properties = gatewayProperties;
        // Snapshots are built here for every effective tenant, so search can answer as soon as the
        // bean exists; a tenant not listed gets an empty result until one of the reload methods
        // runs for it.
        this.minScore = 0.0;
        for (TenantConfig t : tenantService.getEffectiveTenants()) {
            rebuild(t.getId());
        }
    }

    public void reloadSynonyms(String tenantId) {
        rebuild(tenantId);
    }

    /**
     * 租户指标属性白名单变更后调用：白名单变更会让 descText 里的属性段重拼，需刷新 descText 后重建索引。
     */
    public void reloadAttributes(String tenantId) {
        // Must come before rebuild: rebuild reads metrics back from the cache, so the rewritten
        // descText only reaches the search docs if the cache is updated first.
        reloadAttrInternal(tenantId);
        rebuild(tenantId);
    }

    /**
     * 租户维度属性白名单变更后调用：刷新所有 dim 的 descText 后重建索引。
     * 与 {@link #reloadAttributes} 并列。
     */
    public void reloadDimensionAttributes(String tenantId) {
        // Same ordering as reloadAttributes; dimension descText is written into the cached metrics
        // before the snapshot is rebuilt from them.
        reloadDimInternal(tenantId);
        rebuild(tenantId);
    }

    /** 租户级缓存驱逐：移除该租户 bundle 与 domainTerms。 */
    public void evictTenant(String tenantId) {
        // With the bundle gone, search returns an empty list for this tenant until a reload builds
        // a new snapshot.
        bundles.remove(tenantId);
        domainTermIndex.evict(tenantId);
    }

    /**
     * 构建并发布租户搜索快照：（1）收集指标 → aliasMap → 领域词表（2）分词建 IndexedDoc + 名称变体
     * → TenantSearchIndex（3）打包 TenantBundle 并 bundles.put。
     */
    private void rebuild(String tenantId) {
        Collection<MetricIndex> all = cacheService.getAllMetrics(tenantId);
        // Aliases are looked up below by metricName, not by metricCode, so a metric whose name has
        // no entry gets an empty alias list.
        Map<String, List<String>> aliasMap = synonymService.buildAliasesByTarget(tenantId, "METRIC");

        List<String> domainTerms = new ArrayList<>();
        for (MetricIndex m : all) {
            if (m.metricName() != null) {
                domainTerms.add(m.metricName());
            }
            if (m.displayName() != null) {
                domainTerms.add(m.displayName());
            }
        }
        // Every alias joins the names as a domain term, so multi-character aliases are known to
        // the analyzer for both the docs and later queries.
        aliasMap.values().forEach(domainTerms::addAll);
        domainTermIndex.replace(tenantId, domainTerms);
        // The terms are read back from the index after replace, so doc analysis uses exactly the
        // set that toQuery will later read for this tenant.
        Set<String> terms = domainTermIndex.terms(tenantId);

        // 局部构建中间结构，末了 bundles.put 一次发布 ——
        // build 期间 search 看得到旧快照，put 后切到新快照。
        List<MetricIndex> metrics = new ArrayList<>(all);
        Map<String, IndexedDoc> docs = new HashMap<>();
        Map<String, List<String>> surfaces = new HashMap<>();
        List<IndexedDoc> docList = new ArrayList<>(metrics.size());
        for (MetricIndex m : metrics) {
            // The same alias list feeds both the ALIAS field of the doc and the name forms below.
            List<String> aliases = aliasMap.getOrDefault(m.metricName(), List.of());
            IndexedDoc d = docFactory.toDoc(m, aliases, terms);
            // docs and surfaces are keyed by metricCode, which is how search looks them up for
            // each metric in the list.
            docs.put(m.metricCode(), d);
            // 名称变体 = metricName / displayName / 同义别名（不含 code），供 search 的名称模糊匹配使用。
            List<String> forms = new ArrayList<>(aliases.size() + 2);
            if (m.metricName() != null) {
                forms.add(m.metricName());
            }
            if (m.displayName() != null) {
                forms.add(m.displayName());
            }
            forms.addAll(aliases);
            // Example: name "gmv", display "GMV total", alias "sales" gives forms ["gmv", "GMV
            // total", "sales"]; a null name or display is skipped, never added.
            surfaces.put(m.metricCode(), forms);
            docList.add(d);
        }
        // The single publication point; a concurrent search keeps using the old bundle it already
        // read, and the next get sees all four new parts together.
        bundles.put(tenantId, new TenantBundle(metrics, docs, surfaces, TenantSearchIndex.build(docList)));
        // Runs after the new snapshot is visible, so for a short time queries may be analyzed
        // while the analyzer's cache still holds earlier state.
        analyzer.clearCache();
        log.info("Rebuilt search index for tenant {} ({} metrics)", tenantId, metrics.size());
    }

    /**
     * 按租户指标白名单，对每条指标用「原 description + 选中属性」重建 descText，
     * 其余字段保持不变。
     */
    private void reloadAttrInternal(String tenantId) {
        Collection<MetricIndex> all = cacheService.getAllMetrics(tenantId);
        // An empty tenant returns before looking up selections; the caller still runs rebuild,
        // which then publishes an empty snapshot.
        if (all.isEmpty()) {
            return;
        }
        TenantConfig tenant = tenantService.findTenant(tenantId);
        // An unknown tenant falls back to empty selections, so descText is rebuilt from the
        // description with no attributes selected.
        TenantAttributeSelections sel = tenant != null
                ? tenant.getMetricAttributeSelections()
                : TenantAttributeSelections.EMPTY;
        for (MetricIndex old : all) {
            String newDescText = AttributeBuildHelper.buildDescText(old.description(), old.attributes(), sel);
            // Each metric is swapped in the cache for a copy that differs only in descText.
            cacheService.replaceMetric(tenantId, old.withDescText(newDescText));
        }
        log.info("Reloaded attribute descText for tenant {} ({} metrics)", tenantId, all.size());
    }

    /**
     * 按租户维度属性白名单，对每条 dim 用「原 description + 选中属性」重建 descText。
     * 镜像 {@link #reloadAttrInternal}：遍历指标 → 每个 dim 重建 descText →
     * 经 withDimensions 生成新指标并 replaceMetric 写回缓存。
     */
    private void reloadDimInternal(String tenantId) {
        Collection<MetricIndex> all = cacheService.getAllMetrics(tenantId);
        if (all.isEmpty()) {
            return;
        }
        TenantConfig tenant = tenantService.findTenant(tenantId);
        TenantAttributeSelections dimSel = tenant != null
                ? tenant.getDimensionAttributeSelections()
                : TenantAttributeSelections.EMPTY;
        int dimCount = 0;
        for (MetricIndex m : all) {
            // Metrics with no dimensions are left untouched in the cache; only metrics that carry
            // dimensions are replaced.
            if (m.dimensions() == null || m.dimensions().isEmpty()) {
                continue;
            }
            List<DimensionInfo> updated = new ArrayList<>(m.dimensions().size());
            for (DimensionInfo d : m.dimensions()) {
                String newDescText = AttributeBuildHelper.buildDescText(d.description(), d.attributes(), dimSel);
                updated.add(d.withDescText(newDescText));
                // dimCount totals dimensions over all metrics, while the log reports all.size(),
                // which also counts metrics skipped for having none.
                dimCount++;
            }
            cacheService.replaceMetric(tenantId, m.withDimensions(updated));
        }
        log.info("Reloaded dim descText for tenant {} ({} dims across {} metrics)",
                tenantId, dimCount, all.size());
    }

    /**
     * 不按主题过滤的检索入口，返回不带维度裁剪的指标信息。
     */
    public List<MetricInfo> search(String tenantId, String keyword, int limit) {
        return search(tenantId, keyword, limit, null);
    }

    /**
     * 检索入口：
     * <ul>
     *   <li>{@code theme == null} → 等价于 {@link #search(String, String, int)}</li>
     *   <li>{@code theme != null} → 1) 候选只取 theme 内的指标；2) 命中指标的 dims 经
     *       {@link MetricInfo#withFilteredDimensions} 裁剪到 theme.dimNames</li>
     * </ul>
     *
     * <p>keyword 为空时按原顺序返回在线指标；主题过滤只是候选门，不影响 score/exact/prefix 判据。
     */
    public List<MetricInfo> search(String tenantId, String keyword, int limit, ThemeIndex theme) {
        TenantBundle b = bundles.get(tenantId);
        // No snapshot for the tenant yields an empty list rather than an error.
        if (b == null) {
            return List.of();
        }
        if (keyword == null || keyword.isBlank()) {
            // Blank keywords skip scoring entirely: metrics keep snapshot list order, and limit is
            // applied before rendering.
            return b.metrics().stream()
                    .filter(m -> "ONLINE".equals(m.status()))
                    .filter(m -> theme == null || theme.metricNames().contains(m.metricName()))
                    .limit(limit)
                    .map(m -> renderForTheme(m, theme))
                    .toList();
        }

        // q is the normalized keyword used for the exact and prefix checks; the fuzzy check below
        // is given the raw keyword instead.
        String q = SearchText.normalize(keyword);
        AnalyzedQuery aq = toQuery(keyword, tenantId);
        boolean nameFuzzyEnabled = properties.getSearch().isNameFuzzyEnabled();

        // 并行对每个指标打分，过滤后排序并截断到 limit。
        return b.metrics().parallelStream()
                .filter(m -> "ONLINE".equals(m.status()))
                .filter(m -> theme == null || theme.metricNames().contains(m.metricName()))
                .map(m -> {
                    // Docs come from the same bundle as the metric list, so each metric in the
                    // list has a doc built in the same rebuild.
                    IndexedDoc d = b.docs().get(m.metricCode());
                    double s = scorer.score(aq, d, b.stats());
                    boolean exact = q.equals(SearchText.normalize(m.metricName()))
                            || q.equals(SearchText.normalize(m.displayName()));
                    // Example: keyword "gmv" against name "gmv_daily" is a prefix hit but not
                    // exact, so it survives the filter even with score 0.
                    boolean prefix = SearchText.normalize(m.metricName()).startsWith(q)
                            || SearchText.normalize(m.displayName()).startsWith(q);
                    // 名称模糊兜底：既非 exact/prefix、分数也未过门槛时，对 metricName/displayName/同义别名
                    // 做编辑距离匹配，命中则给 FUZZY_NAME_SCORE 固定分。
                    if (nameFuzzyEnabled && !exact && !prefix && s <= minScore
                            && SearchText.fuzzyNameMatch(keyword,
                                    b.surfaces().getOrDefault(m.metricCode(), List.of()),
                                    NAME_FUZZY_MAX_EDITS)) {
                        // 0.5 is above the 0.0 threshold, so a rescued metric passes the filter;
                        // it is still ranked after every exact or prefix hit.
                        s = FUZZY_NAME_SCORE;
                    }
                    // Every metric in the list is mapped, filtered or not, and the exact and
                    // prefix flags travel with it to the comparator.
                    return new Ranked(m, exact, prefix, s);
                })
                .filter(r -> r.exact || r.prefix || r.score > minScore)
                .sorted(RANKED_ORDER)
                .limit(limit)
                .map(r -> renderForTheme(r.metric, theme))
                .toList();
    }

    /**
     * keyword 经分词器分析（带租户领域词表），产出 AnalyzedQuery。
     */
    private AnalyzedQuery toQuery(String keyword, String tenantId) {
        TextAnalyzer.Analysis a = analyzer.analyze(keyword, domainTermIndex.terms(tenantId));
        // The query is analyzed with the same tenant domain terms used for the docs, so its words
        // and bigrams are split the way the indexed fields were.
        return new AnalyzedQuery(SearchText.normalize(keyword), a.words(), a.bigrams());
    }

    /**
     * 渲染：theme == null → {@link MetricIndex#toMetricInfo()}；theme != null → 带维度渲染后用
     * {@link MetricInfo#withFilteredDimensions} 裁到 theme.dimNames 子集。
     */
    private MetricInfo renderForTheme(MetricIndex m, ThemeIndex theme) {
        if (theme == null) {
            return m.toMetricInfo();
        }
        return m.toMetricInfoWithDimensions().withFilteredDimensions(theme.dimNames());
    }

    /**
     * Carries the two name flags and the final score so that filtering and sorting need not
     * recompute them.
     */
    private record Ranked(MetricIndex metric, boolean exact, boolean prefix, double score) {}

    /**
     * 排名次序：(1) exact 命中在前、(2) prefix 命中在前、(3) score 降序。
     */
    private static final java.util.Comparator<Ranked> RANKED_ORDER =
            java.util.Comparator.comparing((Ranked r) -> r.exact).reversed()
                    .thenComparing(java.util.Comparator.comparing((Ranked r) -> r.prefix).reversed())
                    .thenComparing(java.util.Comparator.comparingDouble((Ranked r) -> r.score).reversed());

}
