/*
 * Scores one document against an analyzed query in two passes and sums them. First, each distinct
 * query word gets a pseudo-TF summed over the fields where it occurs: field weight times raw
 * count, divided by that field's length normalization. That pseudo-TF is saturated once with k1
 * and multiplied by the index's word IDF. Second, each distinct query bigram found in the document
 * adds a separately normalized, saturated term, scaled down by bigramWeight.
 */
package com.renvanex.gateway.search;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * BM25F：多字段 BM25（逐字段 TF 按字段权重与字段长度归一后求和得 pseudo-TF，再过单一 BM25 饱和）。
 * 词项只对分析出的词做；bigram 走逻辑字弱信号。
 */
public class Bm25fScorer implements RankingStrategy {

    private final Bm25fParams p;

    public Bm25fScorer(Bm25fParams params) {
        this.p = params;
    }

    @Override
    public double score(AnalyzedQuery query, IndexedDoc doc, TenantSearchIndex index) {
        double score = 0;

        // 词项信号（word）
        Map<SearchField, Map<String, Integer>> tf = termFreqByField(doc);
        // Duplicates are dropped, so a query word repeated twice counts once.
        for (String t : distinct(query.words())) {
            double pseudoTf = 0;
            for (SearchField f : SearchField.values()) {
                int raw = tf.getOrDefault(f, Map.of()).getOrDefault(t, 0);
                if (raw == 0) {
                    continue;
                }
                double w = p.fieldWeights().getOrDefault(f, 0.0);
                double avg = index.avgFieldLen(f);
                // With default b 0.75, a field of 6 words against an average of 3 gives norm 0.25
                // + 1.5 = 1.75. A zero average makes norm just 1 - b (0.25).
                double norm = 1 - p.b() + p.b() * (avg == 0 ? 0 : doc.fieldLength(f) / avg);
                // NAME weight 3, raw count 2 and norm 1.75 add 6 / 1.75 ≈ 3.43.
                pseudoTf += w * raw / norm;
            }
            if (pseudoTf > 0) {
                // Saturation caps the gain per word: 3.43 / (1.2 + 3.43) ≈ 0.74, times the IDF.
                // Words absent from every field add nothing.
                score += index.idfWord(t) * pseudoTf / (p.k1() + pseudoTf);
            }
        }

        // 逻辑字信号（bigram，弱权重）
        Map<String, Integer> btf = freq(doc.bigrams());
        double avgB = index.avgBigramLen();
        for (String t : distinct(query.bigrams())) {
            int raw = btf.getOrDefault(t, 0);
            if (raw == 0) {
                continue;
            }
            // Bigram length is the document's total bigram count, not per field.
            double norm = 1 - p.bBigram() + p.bBigram() * (avgB == 0 ? 0 : doc.bigrams().size() / avgB);
            double pseudoTf = raw / norm;
            score += p.bigramWeight() * index.idfBigram(t) * pseudoTf / (p.k1Bigram() + pseudoTf);
        }
        return score;
    }

    private static Map<SearchField, Map<String, Integer>> termFreqByField(IndexedDoc doc) {
        Map<SearchField, Map<String, Integer>> out = new HashMap<>();
        for (SearchField f : SearchField.values()) {
            List<String> w = doc.words().get(f);
            if (w != null && !w.isEmpty()) {
                out.put(f, freq(w));
            }
        }
        return out;
    }

    private static Map<String, Integer> freq(List<String> tokens) {
        Map<String, Integer> m = new HashMap<>();
        for (String t : tokens) {
            m.merge(t, 1, Integer::sum);
        }
        return m;
    }

    /**
     * Keeps first-seen order while removing duplicates.
     */
    private static Set<String> distinct(List<String> tokens) { return new LinkedHashSet<>(tokens); }
}
