package com.renvanex.gateway.attribution.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * 归因知识查询响应。
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record AttributionKnowledgeResponse(
        String metricName,
        String metricDisplayName,
        List<AttributionFactor> factors,
        List<AttributionDimension> dimensions,
        List<AttributionCorrelation> correlations,
        boolean truncated,
        String error) {}
