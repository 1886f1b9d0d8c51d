package com.renvanex.gateway.search;

import java.util.List;

/** 一次查询的分析结果：归一化文本 + 词项（CJK jieba / Latin 词）+ CJK 字 bigram。 */
public record AnalyzedQuery(String normalized, List<String> words, List<String> bigrams) {
}
