/*
 * Keeps a dimension's attributes as group name to key-value map, copied on construction into
 * unmodifiable, insertion-ordered maps with empty groups dropped. Lookups never return null, and
 * group names come back in AttributeGroups order.
 */
package com.renvanex.gateway.dimension.model;

import com.renvanex.gateway.tenant.model.AttributeGroups;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 维度的属性
 * @param groups attrsGroup -> { key: value }
 */
public record DimensionAttributes(Map<String, Map<String, String>> groups) {

    public static final DimensionAttributes EMPTY = new DimensionAttributes(Map.of());

    public DimensionAttributes {
        if (groups == null || groups.isEmpty()) {
            groups = Map.of();
        } else {
            Map<String, Map<String, String>> copy = new LinkedHashMap<>();
            groups.forEach((g, kv) -> {
                // A null or empty group is skipped, so input holding only empty groups yields no
                // group names.
                if (kv == null || kv.isEmpty()) return;
                copy.put(g, Collections.unmodifiableMap(new LinkedHashMap<>(kv)));
            });
            groups = Collections.unmodifiableMap(copy);
        }
    }

    /** 取指定 group 里的全量 k-v，返回不可修改 map (永不为 null) */
    public Map<String, String> group(String name) {
        // groups may be Map.of(), whose get(null) throws, hence the early return.
        if (name == null) return Map.of();
        Map<String, String> g = groups.get(name);
        return g != null ? g : Map.of();
    }

    /** 按 AttributeGroups 规则排序的 group 名 */
    public List<String> orderedGroupNames() {
        return AttributeGroups.sort(groups.keySet());
    }
}
