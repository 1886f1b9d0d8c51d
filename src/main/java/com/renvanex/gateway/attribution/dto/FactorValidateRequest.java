/*
 * Payload naming a tenant, a metric and an AttributionTree to be checked.
 */
package com.renvanex.gateway.attribution.dto;

import com.renvanex.gateway.attribution.model.AttributionTree;

public record FactorValidateRequest(String tenantId, String metricName, AttributionTree tree) {}
