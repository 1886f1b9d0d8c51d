/*
 * Contract for scoring one analyzed query against one indexed document using tenant corpus
 * statistics.
 */
package com.renvanex.gateway.search;

/**
 * 排序（打分）策略——和分词正交：分词引擎管"怎么切词"，它管"怎么给词加权"。
 * 实现见 {@link Bm25fScorer}。
 */
public interface RankingStrategy {

    double score(AnalyzedQuery query, IndexedDoc doc, TenantSearchIndex index);
}
