/*
 * Orders attribute group names so that the four known groups come first in their fixed order, then
 * all other names follow alphabetically, with each name kept once.
 */
package com.renvanex.gateway.tenant.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 固定属性分组的排序规则。
 */
public final class AttributeGroups {

    private AttributeGroups() {}

    /** 已知分组的固定顺序 */
    public static final List<String> KNOWN_ORDER = List.of("BASE", "BUSINESS", "TECHNOLOGY", "MANAGE");

    /**
     * 对分组名列表做排序：已知分组按 {@link #KNOWN_ORDER} 顺序在前，
     * 其余分组按字典序追加在后；重复分组名只保留一个。
     */
    public static List<String> sort(Collection<String> groupNames) {
        Set<String> input = new LinkedHashSet<>(groupNames);
        List<String> out = new ArrayList<>(input.size());
        for (String known : KNOWN_ORDER) {
            // remove() both checks whether the name is present and takes it out, so the set is
            // left holding only unknown groups; for example, {X, BASE, A, BASE} gives [BASE, A,
            // X].
            if (input.remove(known)) {
                out.add(known);
            }
        }
        List<String> remaining = new ArrayList<>(input);
        Collections.sort(remaining);
        out.addAll(remaining);
        return out;
    }
}
