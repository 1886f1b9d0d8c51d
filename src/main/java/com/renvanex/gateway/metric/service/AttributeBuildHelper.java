/*
 * Builds one lower-cased, space-separated text from a description and the attribute values a
 * tenant selected as index keys. Both public overloads take the group map from metric or dimension
 * attributes and pass it to one shared routine. A set of already-appended lower-cased strings
 * stops any value from appearing twice, including a value equal to the description.
 */
package com.renvanex.gateway.metric.service;

import com.renvanex.gateway.dimension.model.DimensionAttributes;
import com.renvanex.gateway.metric.model.MetricAttributes;
import com.renvanex.gateway.tenant.model.AttributeGroups;
import com.renvanex.gateway.tenant.model.TenantAttributeSelections;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helper for building concatenated, lower-cased attribute text from a description and
 * the tenant's selected index attributes.
 */
public final class AttributeBuildHelper {

    private AttributeBuildHelper() {
    }

    public static String buildDescText(String description,
                                       MetricAttributes attrs,
                                       TenantAttributeSelections sel) {
        // Null attributes become null groups, so the result is then just the lower-cased
        // description, or an empty string if there is none.
        return buildDescTextFromGroups(description, attrs != null ? attrs.groups() : null, sel);
    }

    public static String buildDescText(String description,
                                       DimensionAttributes attrs,
                                       TenantAttributeSelections sel) {
        return buildDescTextFromGroups(description, attrs != null ? attrs.groups() : null, sel);
    }

    private static String buildDescTextFromGroups(String description,
                                                  Map<String, Map<String, String>> groups,
                                                  TenantAttributeSelections sel) {
        StringBuilder sb = new StringBuilder();
        Set<String> seen = new HashSet<>();
        // The description is recorded in the seen set so that an attribute value matching it,
        // ignoring case, is not appended again.
        if (description != null && !description.isEmpty()) {
            String low = description.toLowerCase();
            sb.append(low);
            seen.add(low);
        }
        // Without groups or selections, only the description part is returned; a null or empty
        // description gives an empty string.
        if (groups == null || sel == null || sel.isEmpty()) return sb.toString();

        // Append selected attribute values (Index rule, flat concat), skipping duplicates.
        for (String groupName : AttributeGroups.sort(sel.indexKeys().keySet())) {
            // A selected group the attributes lack, or one with no values, adds nothing.
            Map<String, String> values = groups.get(groupName);
            if (values == null || values.isEmpty()) continue;
            for (String key : sel.forIndex(groupName)) {
                String v = values.get(key);
                if (v == null || v.isEmpty()) continue;
                String low = v.toLowerCase();
                // Duplicates are compared after lower-casing, e.g. description "Revenue" and value
                // "REVENUE" yield just "revenue".
                if (seen.add(low)) {
                    // A space is added only between tokens, so an empty description leaves no
                    // leading space.
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(low);
                }
            }
        }
        return sb.toString();
    }
}
