/*
 * Normalizes text (full-width to half-width, lower case, outer trim) and builds matchers on it.
 * substringMatch checks containment in either of two names. editDistanceWithin is a Levenshtein
 * check that gives up once a whole DP row exceeds the budget. fuzzyNameMatch is a token-wise
 * typo-tolerant match built on that check. substringMatch and fuzzyNameMatch normalize their
 * inputs, while editDistanceWithin compares its strings exactly as given.
 */
package com.renvanex.gateway.search;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/** 相似匹配共用的文本工具：归一化（全半角/大小写/空白）、子串匹配、带预算的编辑距离与模糊命名匹配。 */
public final class SearchText {

    private SearchText() {
    }

    /** 归一化：全角→半角、转小写、去首尾空白（不去内部空白，利于拆词）。 */
    public static String normalize(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == 0x3000) {
                c = ' ';
            } else if (c >= 0xFF01 && c <= 0xFF5E) {
                // Full-width ASCII shifts down by 0xFEE0, e.g. full-width 'Ａ' (0xFF21) becomes 'A'
                // (0x41), later lower-cased to 'a'.
                c = (char) (c - 0xFEE0);
            }
            sb.append(c);
        }
        // Trim runs after conversion, so ideographic spaces at either end are removed too.
        return sb.toString().toLowerCase(Locale.ROOT).trim();
    }

    /** 归一化 needle 是否被 name 或 displayName 的归一化文本包含；needle 为空时视为匹配。 */
    public static boolean substringMatch(String name, String displayName, String needle) {
        String n = normalize(needle);
        if (n.isEmpty()) {
            return true;
        }
        return (name != null && normalize(name).contains(n))
                || (displayName != null && normalize(displayName).contains(n));
    }

    /** Levenshtein 编辑距离是否 ≤ max（带预算剪枝：某行最小值已超出 max 即返回 false）。 */
    public static boolean editDistanceWithin(String a, String b, int max) {
        if (a == null || b == null) {
            return false;
        }
        // A zero or negative budget means only identical strings pass.
        if (max <= 0) {
            return a.equals(b);
        }
        int la = a.length();
        int lb = b.length();
        // The length difference is a lower bound on the distance, so this rejects early without
        // any DP.
        if (Math.abs(la - lb) > max) {
            return false;
        }
        // Swapping makes a the shorter string, so the two row arrays are sized by the shorter
        // length.
        if (la > lb) {
            String t = a;
            a = b;
            b = t;
            int tl = la;
            la = lb;
            lb = tl;
        }
        int[] prev = new int[la + 1];
        int[] cur = new int[la + 1];
        for (int i = 0; i <= la; i++) {
            prev[i] = i;
        }
        for (int j = 1; j <= lb; j++) {
            cur[0] = j;
            int rowMin = cur[0];
            char bj = b.charAt(j - 1);
            for (int i = 1; i <= la; i++) {
                int cost = a.charAt(i - 1) == bj ? 0 : 1;
                cur[i] = Math.min(Math.min(prev[i] + 1, cur[i - 1] + 1), prev[i - 1] + cost);
                rowMin = Math.min(rowMin, cur[i]);
            }
            // Later rows never have a smaller minimum than this one, so once it exceeds max the
            // final distance cannot be within budget.
            if (rowMin > max) {
                return false;
            }
            int[] tmp = prev;
            prev = cur;
            cur = tmp;
        }
        // After the final swap prev holds the last row. For example, "kitten" vs "sitting" ends at
        // 3, so max 3 passes and max 2 fails.
        return prev[la] <= max;
    }

    /**
     * 模糊命名匹配：query（空格分 token）相对 surfaces 的 token 允许笔误。
     *
     * <p>规则：每个 query token，要么精确在场，要么 ≥3 字符且存在一个 ≥3 字符的 surface token 使
     * 编辑距离 ≤ 预算（token≤4 字用 1，更长用 max）；且至少一个 token 走模糊路径。
     */
    public static boolean fuzzyNameMatch(String query, Collection<String> surfaces, int max) {
        if (max <= 0 || surfaces == null) {
            return false;
        }
        String nq = normalize(query);
        if (nq.isEmpty()) {
            return false;
        }
        Set<String> sTokens = new HashSet<>();
        for (String s : surfaces) {
            if (s == null) {
                continue;
            }
            for (String t : normalize(s).split("\\s+")) {
                if (!t.isEmpty()) {
                    sTokens.add(t);
                }
            }
        }
        if (sTokens.isEmpty()) {
            return false;
        }
        boolean anyFuzzy = false;
        for (String qt : nq.split("\\s+")) {
            // Exact tokens neither fail the match nor count as fuzzy. A query made only of exact
            // tokens therefore returns false.
            if (qt.isEmpty() || sTokens.contains(qt)) {
                continue; // 精确在场
            }
            boolean fuzzy = false;
            // A non-exact token shorter than 3 chars can never match fuzzily, so it fails the
            // whole query.
            if (qt.length() >= 3) {
                // Example: "conn" (4 chars) gets budget min(1, max). "conection" (9 chars) gets
                // the full max, so with max 2 it matches "connection" at distance 1.
                int budget = qt.length() <= 4 ? Math.min(1, max) : max;
                for (String st : sTokens) {
                    if (st.length() >= 3 && editDistanceWithin(qt, st, budget)) {
                        fuzzy = true;
                        break;
                    }
                }
            }
            if (!fuzzy) {
                return false;
            }
            anyFuzzy = true;
        }
        return anyFuzzy;
    }
}
