package com.renvanex.gateway.theme.dto;

import java.util.List;

/**
 * 主题 dimension 成员增 / 删共用（按 {@code datasource::dimSetId.fieldCode} 形式）。
 */
public record DimensionMembersRequest(List<String> dimNames) {}
