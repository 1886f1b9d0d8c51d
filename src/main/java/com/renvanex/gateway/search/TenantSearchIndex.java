/*
 * Computes corpus statistics for one tenant in a single pass over its IndexedDocs. These are the
 * document count, per-field average word counts, the average bigram count, and the document
 * frequencies of words and bigrams. The instance then only answers lookups. The scorer reads field
 * averages and IDFs from it to normalize lengths and weight terms.
 */
package com.renvanex.gateway.search;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 租户倒排索引统计（字段化 BM25F）：语料规模、各字段平均字段长度、词与逻辑字 bigram 的文档频率。
 */
public final class TenantSearchIndex {

    private final int n;
    private final Map<String, Integer> dfWords;
    private final Map<String, Integer> dfBigrams;
    private final Map<SearchField, Double> avgLen;
    private final double avgBigramLen;

    private TenantSearchIndex(int n, Map<String, Integer> dfWords, Map<String, Integer> dfBigrams,
                              Map<SearchField, Double> avgLen, double avgBigramLen) {
        this.n = n;
        this.dfWords = dfWords;
        this.dfBigrams = dfBigrams;
        this.avgLen = avgLen;
        this.avgBigramLen = avgBigramLen;
    }

    public int docCount() { return n; }

    /**
     * Missing fields read as 0.0, but build stores an entry for every field.
     */
    public double avgFieldLen(SearchField f) { return avgLen.getOrDefault(f, 0.0); }

    public double avgBigramLen() { return avgBigramLen; }

    /** 词项 IDF（Robertson；+0.5 平滑，df=0 时获最大 IDF）。 */
    public double idfWord(String term) { return idf(n, dfWords.getOrDefault(term, 0)); }

    public double idfBigram(String term) { return idf(n, dfBigrams.getOrDefault(term, 0)); }

    /**
     * The +1 inside the log keeps IDF positive even when df exceeds half the corpus. With n = 10,
     * df 0 gives ln 22 ≈ 3.09 and df 10 gives ln(1 + 0.5/10.5) ≈ 0.047.
     */
    static double idf(int n, int df) {
        return Math.log(1.0 + (n - df + 0.5) / (df + 0.5));
    }

    /** 从文档集构建索引统计。 */
    public static TenantSearchIndex build(List<IndexedDoc> docs) {
        int n = docs.size();
        Map<String, Integer> dfW = new HashMap<>();
        Map<String, Integer> dfB = new HashMap<>();
        Map<SearchField, Long> sumLen = new EnumMap<>(SearchField.class);
        long sumBigram = 0;
        for (IndexedDoc d : docs) {
            // Word DF is per document across all fields combined, so a word in both NAME and DESC
            // raises its df by 1.
            Set<String> seenW = new HashSet<>();
            for (SearchField f : SearchField.values()) {
                List<String> w = d.words().get(f);
                if (w != null) {
                    // Sums count every occurrence including repeats, matching
                    // IndexedDoc.fieldLength.
                    sumLen.merge(f, (long) w.size(), Long::sum);
                    seenW.addAll(w);
                }
            }
            for (String t : seenW) {
                dfW.merge(t, 1, Integer::sum);
            }
            Set<String> seenB = new HashSet<>(d.bigrams());
            for (String t : seenB) {
                dfB.merge(t, 1, Integer::sum);
            }
            sumBigram += d.bigrams().size();
        }
        Map<SearchField, Double> avg = new EnumMap<>(SearchField.class);
        for (SearchField f : SearchField.values()) {
            // An empty corpus yields zero averages. The scorer's zero-average branch relies on
            // this to avoid dividing by zero.
            avg.put(f, n == 0 ? 0.0 : sumLen.getOrDefault(f, 0L) / (double) n);
        }
        // Two docs with 3 and 5 bigrams give an average of 4.0.
        return new TenantSearchIndex(n, dfW, dfB, avg, n == 0 ? 0.0 : sumBigram / (double) n);
    }
}
