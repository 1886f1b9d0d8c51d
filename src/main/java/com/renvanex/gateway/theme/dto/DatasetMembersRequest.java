package com.renvanex.gateway.theme.dto;

import java.util.List;

/**
 * 主题 dataset 成员增 / 删共用（按物理表名 datasource::tableName）。
 */
public record DatasetMembersRequest(List<String> datasetNames) {}
