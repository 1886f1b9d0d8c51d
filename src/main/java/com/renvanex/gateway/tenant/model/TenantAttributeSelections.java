/*
 * Holds, per group, the attribute keys a tenant selected on the index side and on the display
 * side, normalized once in the constructor so that lookups and the group-name union read
 * insertion-ordered, read-only copies.
 */
package com.renvanex.gateway.tenant.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 租户在指标/维度各分组下选中的「属性 key」。<p>
 *
 * 构造时做防御性拷贝：null 的 map 视为空，值为 null 的分组被丢弃，结果不可修改。
 */
public record TenantAttributeSelections(
        /** 指标侧选中 key，分组 → 属性 key 集合 */
        Map<String, Set<String>> indexKeys,
        /** 维度侧选中 key */
        Map<String, Set<String>> displayKeys
) {

    public static final TenantAttributeSelections EMPTY = new TenantAttributeSelections(Map.of(), Map.of());

    /**
     * The compact constructor reassigns both components, so every instance, EMPTY included, holds
     * copies rather than the caller's maps.
     */
    public TenantAttributeSelections {
        indexKeys = defensiveCopy(indexKeys);
        displayKeys = defensiveCopy(displayKeys);
    }

    public boolean isEmpty() {
        return indexKeys.isEmpty() && displayKeys.isEmpty();
    }

    /** 某分组在指标侧选中的 key；不存在返回空集（语义由调用方决定） */
    public Set<String> forIndex(String group) {
        if (group == null) return Set.of();
        Set<String> s = indexKeys.get(group);
        return s != null ? s : Set.of();
    }

    /** 某分组在维度侧选中的 key */
    public Set<String> forDisplay(String group) {
        if (group == null) return Set.of();
        Set<String> s = displayKeys.get(group);
        return s != null ? s : Set.of();
    }

    /** 指标 + 维度下出现过的所有分组名（并集） */
    public Set<String> allGroupNames() {
        // The LinkedHashSet lists index-side groups first, then groups found only on the display
        // side, with shared names listed once; the result is a fresh set the caller can modify.
        Set<String> u = new LinkedHashSet<>(indexKeys.keySet());
        u.addAll(displayKeys.keySet());
        return u;
    }

    private static Map<String, Set<String>> defensiveCopy(Map<String, Set<String>> src) {
        if (src == null || src.isEmpty()) return Map.of();
        Map<String, Set<String>> copy = new LinkedHashMap<>();
        src.forEach((g, keys) -> {
            // A group whose key set is null is dropped entirely, so forIndex and forDisplay later
            // return an empty set for it.
            if (keys == null) return;
            copy.put(g, Collections.unmodifiableSet(new LinkedHashSet<>(keys)));
        });
        return Collections.unmodifiableMap(copy);
    }
}
