/*
 * Ranks candidate dimensions against a comma-separated keyword. Each tenant's dimension synonyms
 * (dimName to aliases) are loaded at construction for every effective tenant and kept in a
 * concurrent map; reloadSynonyms replaces an entry and evictTenant removes it. rankText uses those
 * aliases to build a domain vocabulary and one IndexedDoc per candidate, builds TenantSearchIndex
 * statistics over just those docs, and scores each keyword token with the RankingStrategy.
 * Value-hit levels and an edit-distance fallback on names then adjust the flags and scores, and
 * DIM_ORDER sorts the dimensions that remain.
 */
package com.renvanex.gateway.dimension.service;

import com.renvanex.gateway.config.GatewayProperties;
import com.renvanex.gateway.dimension.model.DimensionInfo;
import com.renvanex.gateway.search.AnalyzedQuery;
import com.renvanex.gateway.search.IndexedDoc;
import com.renvanex.gateway.search.RankingStrategy;
import com.renvanex.gateway.search.SearchField;
import com.renvanex.gateway.search.SearchText;
import com.renvanex.gateway.search.TenantSearchIndex;
import com.renvanex.gateway.search.TextAnalyzer;
import com.renvanex.gateway.synonym.service.SynonymService;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.renvanex.gateway.tenant.service.TenantService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 维度打分服务。
 *
 * <p>{@code rankText} 入参「候选维 + 关键词 + value 命中级别表」、出参有序 {@link RankedDim}。
 * 内部用 {@link TextAnalyzer} 切词、本租户候选维建 {@link TenantSearchIndex} 统计、
 * {@link RankingStrategy} 打分；维度同义词作为别名字段并入文档。
 *
 * <p>分级（exact / prefix / 有分 / 模糊兜底 / 排除）用 {@link SearchText} 判定，
 * 排序 = exact 优先 → prefix 优先 → ranker 得分，并列时保留输入顺序。
 */
@Service
public class DimensionSearchService {

    private static final Logger log = LoggerFactory.getLogger(DimensionSearchService.class);

    /**
     * Score given to every candidate when the keyword is blank.
     */
    private static final double MIN_SCORE = 0.0;
    /**
     * Set when only the edit-distance fallback matches; it replaces the score rather than adding
     * to it.
     */
    private static final double FUZZY_NAME_SCORE = 0.5;
    /**
     * Maximum edit distance passed to SearchText.fuzzyNameMatch.
     */
    private static final int NAME_FUZZY_MAX_EDITS = 1;

    private final SynonymService synonymService;
    private final TextAnalyzer analyzer;
    private final RankingStrategy scorer;
    private final GatewayProperties properties;

    /**
     * tenantId → (dimName → alias list). A tenant with no entry, such as one that was evicted, is
     * ranked without synonyms because rankText falls back to an empty map.
     */
    private final ConcurrentHashMap<String, Map<String, List<String>>> tenantDimSynonymMaps =
            new ConcurrentHashMap<>();

    public DimensionSearchService(SynonymService synonymService,
                                  TenantService tenantService,
                                  GatewayProperties props,
                                  TextAnalyzer analyzer,
                                  RankingStrategy scorer) {
        this.synonymService = synonymService;
        this.analyzer = analyzer;
        this.scorer = scorer;
        this.properties = props;
        // TenantService is used only here to seed the map and is not kept as a field.
        for (TenantConfig t : tenantService.getEffectiveTenants()) {
            tenantDimSynonymMaps.put(t.getId(), loadSafe(t.getId()));
        }
    }

    public void reloadSynonyms(String tenantId) {
        // put replaces the tenant's whole alias map in one step, so a concurrent rankText sees
        // either the old map or the new one.
        tenantDimSynonymMaps.put(tenantId, loadSafe(tenantId));
    }

    public void evictTenant(String tenantId) {
        tenantDimSynonymMaps.remove(tenantId);
    }

    /**
     * A failed synonym load falls back to an empty map, so construction and reloads go on without
     * aliases instead of throwing.
     */
    private Map<String, List<String>> loadSafe(String tenantId) {
        try {
            return synonymService.buildAliasesByTarget(tenantId, "DIMENSION");
        } catch (Exception e) {
            log.warn("Failed to load DIMENSION synonyms for tenant {}: {}", tenantId, e.getMessage());
            return Map.of();
        }
    }

    /**
     * 对候选维度打分排序。
     *
     * @param valueHits {@code dimName→匹配级别} 的映射：
     *                  {@code "EXACT"} / {@code "PREFIX"} 抬到对应级别；其他非 null 值加 1.0 分。
     * @return 过滤（关键词为空时返全量原序）+ 排序后的列表
     */
    public List<RankedDim> rankText(String tenantId,
                                    List<DimensionInfo> candidates,
                                    String keyword,
                                    Map<String, String> valueHits) {
        // With a blank keyword, every candidate is returned in input order with no flags, and
        // valueHits is not consulted.
        if (keyword == null || keyword.isBlank()) {
            return candidates.stream()
                    .map(d -> new RankedDim(d, false, false, MIN_SCORE))
                    .toList();
        }

        Map<String, List<String>> synMap = tenantDimSynonymMaps.getOrDefault(tenantId, Map.of());

        // 领域词表：候选维度名 + 显示名 + 别名，供切词时识别整词
        Set<String> domainTerms = new LinkedHashSet<>();
        // addNorm drops terms shorter than two characters after normalisation, so single-character
        // names never become domain terms.
        for (var d : candidates) {
            addNorm(domainTerms, d.dimName());
            addNorm(domainTerms, d.displayName());
            for (String a : synMap.getOrDefault(d.dimName(), java.util.List.of())) {
                addNorm(domainTerms, a);
            }
        }

        // 1. 候选 → IndexedDoc（字段=词列表+bigram），建本租户统计
        List<IndexedDoc> docs = new ArrayList<>(candidates.size());
        // Keyed by dimName, so candidates that share a name also share the doc stored last.
        Map<String, IndexedDoc> byDim = new LinkedHashMap<>();
        for (var d : candidates) {
            IndexedDoc doc = toDoc(d, synMap.getOrDefault(d.dimName(), java.util.List.of()), domainTerms);
            docs.add(doc);
            byDim.put(d.dimName(), doc);
        }
        // Statistics cover only this call's candidates, so the same dimension can score
        // differently when the candidate set changes.
        TenantSearchIndex stats = TenantSearchIndex.build(docs);

        boolean nameFuzzyEnabled = properties.getSearch().isNameFuzzyEnabled();

        // 2. 逐维打分：逗号分词，取各 token 的最高分；分级按 token 命中
        List<RankedDim> out = new ArrayList<>();
        for (var d : candidates) {
            double best = 0.0;
            boolean exact = false, prefix = false;
            // For example, "region,城市" gives two tokens: the score is the highest over the tokens,
            // and the exact or prefix flag is set if any token qualifies.
            for (String raw : keyword.split("[,，]")) {
                String q = SearchText.normalize(raw);
                if (q.isEmpty()) continue;
                // The analyzer gets the raw token, while the exact and prefix checks below compare
                // the normalised form q.
                TextAnalyzer.Analysis a = analyzer.analyze(raw, domainTerms);
                double s = scorer.score(new AnalyzedQuery(q, a.words(), a.bigrams()),
                        byDim.get(d.dimName()), stats);
                best = Math.max(best, s);
                // Exact means q equals the normalised dimName or displayName; otherwise prefix
                // means one of them starts with q.
                if (q.equals(SearchText.normalize(d.dimName())) || q.equals(SearchText.normalize(d.displayName()))) {
                    exact = true;
                } else if (SearchText.normalize(nullSafe(d.dimName())).startsWith(q)
                        || SearchText.normalize(nullSafe(d.displayName())).startsWith(q)) {
                    prefix = true;
                }
            }
            // value 命中抬级/加分
            String vm = valueHits.get(d.dimName());
            // valueHits must not be null. EXACT and PREFIX raise the flag without changing the
            // score, and any other non-null level adds 1.0; for example, a ranker score of 0.3
            // becomes 1.3.
            if ("EXACT".equals(vm)) { exact = true; }
            else if ("PREFIX".equals(vm)) { prefix = true; }
            else if (vm != null) { best += 1.0; }

            // 3. 名称模糊兜底（精确归一化 0 分时）
            if (nameFuzzyEnabled && !exact && !prefix && best <= 0.0) {
                // The fallback runs only when nothing else matched, and it checks each raw token
                // against the dimName, the displayName and every alias.
                List<String> surfaces = new ArrayList<>(2 + synMap.getOrDefault(d.dimName(), java.util.List.of()).size());
                surfaces.add(d.dimName());
                surfaces.add(d.displayName());
                surfaces.addAll(synMap.getOrDefault(d.dimName(), java.util.List.of()));
                for (String raw : keyword.split("[,，]")) {
                    if (SearchText.fuzzyNameMatch(raw, surfaces, NAME_FUZZY_MAX_EDITS)) {
                        best = FUZZY_NAME_SCORE;
                        break;
                    }
                }
            }

            // best starts at 0 and only grows, so dimensions with no flag and no score are the
            // only ones dropped.
            if (exact || prefix || best > 0.0) {
                out.add(new RankedDim(d, exact, prefix, best));
            }
        }
        // List.sort is stable, so dimensions that tie keep their candidate order.
        out.sort(DIM_ORDER);
        return out;
    }

    /** 候选维 → IndexedDoc：名称、别名、描述、样例值分字段切词，名称与别名的 bigram 另列。 */
    private IndexedDoc toDoc(DimensionInfo d, List<String> aliases, Set<String> domainTerms) {
        Map<SearchField, List<String>> fields = new EnumMap<>(SearchField.class);
        // dimName and displayName are analysed together as one NAME field.
        TextAnalyzer.Analysis name = analyzer.analyze(nullSafe(d.dimName()) + " " + nullSafe(d.displayName()), domainTerms);
        // descText wins when it is non-empty; otherwise description is used.
        String descRaw = (d.descText() != null && !d.descText().isEmpty()) ? d.descText() : d.description();
        TextAnalyzer.Analysis desc = analyzer.analyze(nullSafe(descRaw), domainTerms);
        TextAnalyzer.Analysis alias = analyzer.analyze(String.join(" ", aliases), domainTerms);
        List<String> sample = new ArrayList<>();
        if (d.sampleValues() != null) {
            // Sample values add words only; their bigrams are not kept.
            for (String v : d.sampleValues()) sample.addAll(analyzer.analyze(v, domainTerms).words());
        }
        fields.put(SearchField.NAME, name.words());
        fields.put(SearchField.ALIAS, alias.words());
        fields.put(SearchField.DESC, desc.words());
        fields.put(SearchField.SAMPLE, sample);
        // The doc's bigrams come only from the name and the aliases; the description and samples
        // add words only.
        java.util.List<String> bigrams = new ArrayList<>(name.bigrams());
        bigrams.addAll(alias.bigrams());
        return new IndexedDoc(d.dimName(), fields, bigrams);
    }

    private static void addNorm(Set<String> set, String s) {
        String n = SearchText.normalize(s);
        if (n.length() >= 2) set.add(n);
    }

    private static String nullSafe(String s) { return s == null ? "" : s; }

    /**
     * A candidate with its flags and score, as ordered by DIM_ORDER.
     */
    public record RankedDim(DimensionInfo dim, boolean exact, boolean prefix, double score) {}

    /**
     * Boolean sorts false before true, so each reversed() puts exact first, then prefix, then the
     * higher score.
     */
    private static final Comparator<RankedDim> DIM_ORDER =
            Comparator.<RankedDim, Boolean>comparing(r -> r.exact).reversed()
                    .thenComparing(Comparator.<RankedDim, Boolean>comparing(r -> r.prefix).reversed())
                    .thenComparing(Comparator.comparingDouble((RankedDim r) -> r.score).reversed());
}
