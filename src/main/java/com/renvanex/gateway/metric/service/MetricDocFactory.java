package com.renvanex.gateway.metric.service;

import com.renvanex.gateway.metric.model.MetricIndex;
import com.renvanex.gateway.search.IndexedDoc;
import com.renvanex.gateway.search.SearchField;
import com.renvanex.gateway.search.TextAnalyzer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * 单个 {@link MetricIndex} 的文档构造工厂 —— 把结构化字段经 {@link TextAnalyzer} 切成
 * 可索引命中的词/bigram，供 {@link MetricSearchService} 批量建索引时复用。
 *
 * <p>仅依赖注入的 TextAnalyzer，自身无跨租户共享状态。
 */
@Component
public class MetricDocFactory {

    private final TextAnalyzer analyzer;

    public MetricDocFactory(TextAnalyzer analyzer) {
        this.analyzer = analyzer;
    }

    /**
     * 构造一条指标的可索引文档：把 nameText / aliases / descText 切成
     * 可索引命中的词表，并汇总 nameText 与 aliases 的 bigram；文档以 metricCode 为键。
     *
     * @param m            待建文档的指标
     * @param aliases      该指标的同义别名，可为 null
     * @param domainTerms  领域词表，传给分词器
     * @return 索引文档
     */
    public IndexedDoc toDoc(MetricIndex m, List<String> aliases, Set<String> domainTerms) {
        Map<SearchField, List<String>> fields = new EnumMap<>(SearchField.class);

        TextAnalyzer.Analysis name = analyzer.analyze(m.nameText(), domainTerms);
        // Null aliases become an empty string, so the analyzer never gets null. All aliases are
        // joined with spaces into one text, which gives a single ALIAS word list.
        String aliasJoined = aliases == null ? "" : String.join(" ", aliases);
        TextAnalyzer.Analysis alias = analyzer.analyze(aliasJoined, domainTerms);
        TextAnalyzer.Analysis desc = analyzer.analyze(m.descText(), domainTerms);

        fields.put(SearchField.NAME, name.words());
        fields.put(SearchField.ALIAS, alias.words());
        fields.put(SearchField.DESC, desc.words());

        // Name bigrams are copied into a new list before alias bigrams are added, so the name
        // analysis result is not changed. Description bigrams are not included.
        List<String> allBigrams = new ArrayList<>(name.bigrams());
        allBigrams.addAll(alias.bigrams());

        return new IndexedDoc(m.metricCode(), fields, allBigrams);
    }

}
