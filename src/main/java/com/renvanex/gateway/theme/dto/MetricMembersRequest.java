package com.renvanex.gateway.theme.dto;

import java.util.List;

/**
 * 主题 metric 成员增 / 删共用。
 */
public record MetricMembersRequest(List<String> metricNames) {}
