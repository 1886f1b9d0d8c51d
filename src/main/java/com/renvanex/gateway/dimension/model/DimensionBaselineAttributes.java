/*
 * Holds the fixed built-in dimension attributes as an enum of (group, name) pairs and answers two
 * questions over it: whether a given pair is built in, and which names are built in for each
 * group.
 */
package com.renvanex.gateway.dimension.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 内置的维度属性，每项由 (group, name) 标识。
 * 即 DimensionAttributeParser 放进 BASE 的两个 key；没有 BUSINESS 内置项。
 */
public final class DimensionBaselineAttributes {

    public enum Key {
        DIM_NAME("BASE", "dimName"),
        DIM_DISPLAY_NAME("BASE", "dimDisplayName");

        public final String group;
        public final String name;

        Key(String group, String name) { this.group = group; this.name = name; }
    }

    /** 判断 (group, name) 是否为内置属性；任一为 null 时返回 false。 */
    public static boolean contains(String group, String name) {
        // Null inputs are answered false before any comparison.
        if (group == null || name == null) return false;
        // A plain scan over the enum constants; both group and name must match the same constant.
        for (Key k : Key.values()) {
            if (k.group.equals(group) && k.name.equals(name)) return true;
        }
        return false;
    }

    /** 按 group 分组的 name 集合，例如 {BASE=[dimName, dimDisplayName]}；返回不可修改的 map。 */
    public static Map<String, Set<String>> byGroup() {
        // A new map is built on each call from Key.values(); the linked map and sets keep enum
        // declaration order.
        Map<String, Set<String>> tmp = new LinkedHashMap<>();
        for (Key k : Key.values()) {
            tmp.computeIfAbsent(k.group, g -> new LinkedHashSet<>()).add(k.name);
        }
        Map<String, Set<String>> immutable = new LinkedHashMap<>();
        // Each name set and then the outer map are wrapped as unmodifiable before being returned.
        tmp.forEach((g, s) -> immutable.put(g, Collections.unmodifiableSet(s)));
        return Collections.unmodifiableMap(immutable);
    }

    private DimensionBaselineAttributes() {}
}
