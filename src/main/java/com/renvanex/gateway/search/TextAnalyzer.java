/*
 * Turns text into word tokens and CJK bigrams. It normalizes the text, segments CJK runs with
 * jieba and lower-case ASCII letter/digit runs with splitLatin, then appends each domain term the
 * normalized text contains. Bigrams are taken from adjacent CJK characters. Segmentation output is
 * cached per normalized string until clearCache. The domain overlay is applied after the cache
 * lookup, so changing domain terms does not require clearing it.
 */
package com.renvanex.gateway.search;

import com.huaban.analysis.jieba.JiebaSegmenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 统一分词器：通用词典（jieba）+ 领域词典覆盖 + 逻辑字（bigram）。
 *
 * <p>两路信号：
 * <ul>
 *   <li><b>词（word）</b>：jieba 通用分词为底，原文命中的领域术语追加成词。</li>
 *   <li><b>逻辑字（bigram）</b>：CJK 字 2-gram，词边界切分不同时，字级共享仍能对上。</li>
 * </ul>
 */
@Component
public class TextAnalyzer {

    public record Analysis(List<String> words, List<String> bigrams) {
    }

    private final JiebaSegmenter segmenter = new JiebaSegmenter();

    /**
     * Keyed by normalized text and holding jieba plus Latin tokens, with no size bound.
     */
    private final ConcurrentHashMap<String, List<String>> jiebaCache = new ConcurrentHashMap<>();

    /**
     * 分析文本。domainTerms 已归一化（{@link SearchText#normalize}），命中则原样成一词、保关键词完整。
     *
     * @param text        待分析文本（query 或场景语料）
     * @param domainTerms 领域术语集合；可空
     */
    public Analysis analyze(String text, Set<String> domainTerms) {
        String norm = SearchText.normalize(text);
        if (norm.isEmpty()) {
            return new Analysis(List.of(), List.of());
        }
        // The cache holds only general segmentation, so calls with different domainTerms sets
        // reuse the same entry.
        List<String> general = jiebaCache.computeIfAbsent(norm, this::segmentGeneral);
        List<String> words = applyDomainOverlay(general, norm, domainTerms);
        return new Analysis(words, cjkBigrams(norm));
    }

    public List<String> words(String text, Set<String> domainTerms) {
        return analyze(text, domainTerms).words();
    }

    public void clearCache() {
        jiebaCache.clear();
    }

    /** 通用分词（jieba 切 CJK 段 + 拉丁串拆词），其余字符跳过。 */
    List<String> segmentGeneral(String norm) {
        List<String> out = new ArrayList<>();
        int i = 0;
        int len = norm.length();
        while (i < len) {
            char c = norm.charAt(i);
            if (isCjk(c)) {
                int j = i;
                while (j < len && isCjk(norm.charAt(j))) {
                    j++;
                }
                // Each CJK run is segmented on its own. Tokens are trimmed and blank ones dropped.
                for (String w : segmenter.sentenceProcess(norm.substring(i, j))) {
                    String t = w.trim();
                    if (!t.isEmpty()) {
                        out.add(t);
                    }
                }
                i = j;
            } else if (isAlnum(c)) {
                int j = i;
                while (j < len && isAlnum(norm.charAt(j))) {
                    j++;
                }
                out.addAll(splitLatin(norm.substring(i, j)));
                i = j;
            } else {
                // Any other char, such as spaces, punctuation or letters outside these ranges, is
                // skipped and acts as a separator.
                i++;
            }
        }
        return out;
    }

    /** 拉丁/数字串按驼峰/字母数字边界拆成词："OutsideWaterCon"→[outside,water,con]。 */
    static List<String> splitLatin(String s) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (i > 0) {
                char p = s.charAt(i - 1);
                // Boundaries fall on lower-to-upper and letter/digit switches, e.g. "v2x" → [v, 2,
                // x].
                boolean boundary = (Character.isLowerCase(p) && Character.isUpperCase(c))
                        || (Character.isLetter(p) && Character.isDigit(c))
                        || (Character.isDigit(p) && Character.isLetter(c));
                if (boundary && cur.length() > 0) {
                    out.add(cur.toString().toLowerCase());
                    cur.setLength(0);
                }
            }
            cur.append(c);
        }
        if (cur.length() > 0) {
            out.add(cur.toString().toLowerCase());
        }
        return out;
    }

    /** 领域词覆盖：原文包含的领域术语（≥2 字）原样追加成一词（保关键词完整）。 */
    static List<String> applyDomainOverlay(List<String> general, String norm, Set<String> domainTerms) {
        if (domainTerms == null || domainTerms.isEmpty()) {
            return general;
        }
        List<String> out = new ArrayList<>(general);
        for (String term : domainTerms) {
            // Containment is a substring test on the normalized text. A term is added once no
            // matter how often it occurs or how jieba split it, and overlapping terms are all
            // added.
            if (term != null && term.length() >= 2 && norm.contains(term)) {
                out.add(term);
            }
        }
        return out;
    }

    /** 逻辑字：CJK 连续段内相邻两字 2-gram（如"建连接"→[建连,连接]）。 */
    static List<String> cjkBigrams(String norm) {
        List<String> out = new ArrayList<>();
        // Only pairs where both chars are CJK count, so "建连接ab连" yields [建连, 连接] and a lone CJK
        // char yields nothing.
        for (int i = 0; i + 1 < norm.length(); i++) {
            if (isCjk(norm.charAt(i)) && isCjk(norm.charAt(i + 1))) {
                out.add(norm.substring(i, i + 2));
            }
        }
        return out;
    }

    static boolean isCjk(char c) {
        // Only the basic CJK Unified Ideographs block counts, so CJK extension characters are
        // excluded.
        return c >= 0x4E00 && c <= 0x9FFF;
    }

    static boolean isAlnum(char c) {
        return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
    }
}
