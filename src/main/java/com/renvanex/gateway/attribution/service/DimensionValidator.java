/*
 * Checks a dimension's level list against the tenant's known dimension names and throws a
 * GatewayValidationException on the first problem; the map's display values are never read.
 */
package com.renvanex.gateway.attribution.service;

import com.renvanex.gateway.attribution.model.AttributionLevel;
import com.renvanex.gateway.shared.exception.GatewayValidationException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Validates dimension levels: at least one level is required; each dimensionName must be non-blank,
 * unique within the levels, and a known dimension.
 */
@Component
public class DimensionValidator {

    public void validate(List<AttributionLevel> levels, Map<String, String> knownDimDisplayByName) {
        if (levels == null || levels.isEmpty()) {
            throw new GatewayValidationException("levels is required and must not be empty");
        }
        Set<String> seen = new HashSet<>();
        // Each level is checked in order for null or blank, then duplicate, then unknown. With
        // levels [region, region], the second raises the duplicate error before its own known-name
        // check.
        for (AttributionLevel lv : levels) {
            if (lv == null || lv.dimensionName() == null || lv.dimensionName().isBlank()) {
                throw new GatewayValidationException("levels contains null/blank dimensionName");
            }
            // Set.add returns false for a name already seen, and matching is exact and
            // case-sensitive.
            if (!seen.add(lv.dimensionName())) {
                throw new GatewayValidationException("duplicate level: " + lv.dimensionName()
                        + " appears more than once");
            }
            if (!knownDimDisplayByName.containsKey(lv.dimensionName())) {
                throw new GatewayValidationException("unknown dimension: " + lv.dimensionName());
            }
        }
    }
}
