package com.renvanex.gateway.search;

import java.util.List;
import java.util.Map;

/**
 * 文档的多字段词项视图：每字段一份词序列 + 逻辑字 bigram。
 * 字段：名称 NAME、别名 ALIAS、描述 DESC、示例 SAMPLE。
 */
public record IndexedDoc(String id, Map<SearchField, List<String>> words, List<String> bigrams) {

    /** 文档在某字段的词数（BM25 字段长度归一用）。 */
    public int fieldLength(SearchField f) {
        List<String> w = words.get(f);
        // A missing field counts as length 0, the same as an empty list.
        return w == null ? 0 : w.size();
    }
}
