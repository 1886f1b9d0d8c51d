package com.renvanex.gateway.search;

import java.util.EnumMap;
import java.util.Map;

/**
 * BM25F 调参。{@code k1} 控制 TF 饱和（越大越"数出现次数"），{@code b} 控制长度归一（0=不罚长，1=满罚）。
 * 默认权重：场景名 &gt; 别名 = 示例 &gt; 描述。bigram 逻辑字权重低，作"变体字串"信号而非主信号。
 */
public record Bm25fParams(double k1, double b, Map<SearchField, Double> fieldWeights,
                          double bigramWeight, double k1Bigram, double bBigram) {

    public static Bm25fParams defaults() {
        Map<SearchField, Double> w = new EnumMap<>(SearchField.class);
        w.put(SearchField.NAME, 3.0);
        w.put(SearchField.ALIAS, 2.0);
        w.put(SearchField.DESC, 1.5);
        w.put(SearchField.SAMPLE, 2.0);
        // Word and bigram signals both use k1 = 1.2 and b = 0.75. The bigram weight of 0.3 scales
        // each bigram contribution down to a weak secondary signal.
        return new Bm25fParams(1.2, 0.75, w, 0.3, 1.2, 0.75);
    }
}
