package com.renvanex.gateway.theme.model;

import java.util.Set;

/**
 * 主题在内存中的索引 Entry。
 *
 * @param id           主题 id
 * @param tenantId     所属租户
 * @param name         主题名
 * @param description  主题描述
 * @param metricNames  主题内指标名集合
 * @param dimNames     主题内维度名集合
 * @param datasetNames 主题内数据集名集合
 * @param updatedAt    最后更新时间（ms）
 */
public record ThemeIndex(
        long id,
        String tenantId,
        String name,
        String description,
        Set<String> metricNames,
        Set<String> dimNames,
        Set<String> datasetNames,
        long updatedAt
) {}
