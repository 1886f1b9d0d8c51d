package com.renvanex.gateway.theme.model;

/**
 * 数据主题基础实体（{@code data_themes} 行）。
 *
 * @param id            主键
 * @param tenantId      所属租户
 * @param name          主题名
 * @param description   主题描述
 * @param createdAt     创建时刻（ms）
 * @param updatedAt     最后更新时刻（ms）
 * @param selectionSpec "选择意图 JSON"（可空），见 {@link ThemeSelectionSpec}
 */
public record DataTheme(
        long id,
        String tenantId,
        String name,
        String description,
        long createdAt,
        long updatedAt,
        String selectionSpec
) {}
