package com.renvanex.gateway.attribution.service;

import com.renvanex.gateway.metric.model.MetricIndex;
import com.renvanex.gateway.shared.exception.GatewayValidationException;

import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Validates a correlation: direction must be POSITIVE or NEGATIVE; relatedMetric must be non-blank,
 * known, and differ from the owner metric. The owner metric itself is not checked here.
 */
@Component
public class CorrelationValidator {

    /**
     * Exact, case-sensitive match: "positive" is rejected.
     */
    private static final Set<String> ALLOWED = Set.of("POSITIVE", "NEGATIVE");

    public void validate(String ownerMetric, String relatedMetric, String direction,
                         Map<String, MetricIndex> knownMetrics) {
        // The null test must come first: an immutable set from Set.of throws NullPointerException
        // on contains(null).
        if (direction == null || !ALLOWED.contains(direction)) {
            throw new GatewayValidationException("invalid direction: " + direction);
        }
        if (relatedMetric == null || relatedMetric.isBlank()) {
            throw new GatewayValidationException("relatedMetric is required");
        }
        // Exact string comparison, after the blank check so relatedMetric is known to be non-null.
        if (relatedMetric.equals(ownerMetric)) {
            throw new GatewayValidationException("self correlation is not allowed");
        }
        if (!knownMetrics.containsKey(relatedMetric)) {
            throw new GatewayValidationException("unknown metric: " + relatedMetric);
        }
    }
}
