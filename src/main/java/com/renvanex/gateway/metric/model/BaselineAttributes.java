/*
 * Defines the fixed set of built-in metric attributes as enum constants, each a (group, name)
 * pair, and derives three views from them: a membership test, the set of "group.name" strings, and
 * a map from each group to its names. Every view reads Key.values(), so adding a constant updates
 * all three.
 */
package com.renvanex.gateway.metric.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 内置的指标属性，每项由 (group, name) 标识。
 */
public final class BaselineAttributes {

    /**
     * Two constants share the BASE group and one is in BUSINESS; fullName() joins the pair with a
     * dot, giving for example "BASE.metricName".
     */
    public enum Key {
        METRIC_NAME("BASE", "metricName"),
        METRIC_DISPLAY_NAME("BASE", "metricDisplayName"),
        BUSINESS_CALIBER("BUSINESS", "businessCaliber");

        public final String group;
        public final String name;

        Key(String group, String name) { this.group = group; this.name = name; }

        /** {@code group.name} full dot-separated path. */
        public String fullName() { return group + "." + name; }
    }

    /** 判断 (group, name) 是否为内置属性；任一为 null 时返回 false。 */
    public static boolean contains(String group, String name) {
        if (group == null || name == null) return false;
        for (Key k : Key.values()) {
            // Matching is exact and case-sensitive, so contains("BASE", "metricname") returns
            // false.
            if (k.group.equals(group) && k.name.equals(name)) return true;
        }
        return false;
    }

    /** 全部内置属性的 {@code group.name} 集合。 */
    public static final Set<String> FULL_NAMES = Arrays.stream(Key.values())
            .map(Key::fullName)
            .collect(Collectors.toUnmodifiableSet());

    /** 按 group 分组的 name 集合；返回不可修改的 map<group, set<name>>。 */
    public static Map<String, Set<String>> byGroup() {
        // LinkedHashMap and LinkedHashSet keep enum declaration order, giving {BASE=[metricName,
        // metricDisplayName], BUSINESS=[businessCaliber]}.
        Map<String, Set<String>> tmp = new LinkedHashMap<>();
        for (Key k : Key.values()) {
            tmp.computeIfAbsent(k.group, g -> new LinkedHashSet<>()).add(k.name);
        }
        // Each inner set is wrapped as well as the outer map, so callers cannot change either
        // level; the map is rebuilt on every call.
        Map<String, Set<String>> immutable = new LinkedHashMap<>();
        tmp.forEach((g, s) -> immutable.put(g, Collections.unmodifiableSet(s)));
        return Collections.unmodifiableMap(immutable);
    }

    private BaselineAttributes() {}
}
