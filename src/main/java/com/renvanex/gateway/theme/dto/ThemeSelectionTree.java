package com.renvanex.gateway.theme.dto;

import java.util.List;

/**
 * 主题成员<b>树视图</b>。
 * <p>
 * Tree 的顶层语义分两桶（与 {@link com.renvanex.gateway.theme.model.ThemeSelectionSpec} 对齐）：
 * <ul>
 *   <li>{@link #categoryGroups()}：被作为"类别挂载"的子集目录类别列表；
 *       每组携带类别下的成员 leaf；</li>
 *   <li>{@link #directMembers()}：直接手工 add 的成员 leaf。</li>
 * </ul>
 */
public record ThemeSelectionTree(List<CategoryGroup> categoryGroups, List<DirectMemberLeaf> directMembers) {

    /**
     * 类别组：一个子集目录类别挂载下的所有成员 leaf；
     * {@code memberCount} 是解析到的成员数。
     */
    public record CategoryGroup(
            String categoryId,
            String categoryName,
            int memberCount,
            List<ResourceLeaf> members
    ) {}

    /**
     * 类别下的成员 leaf：
     * <ul>
     *   <li>{@code resourceKey}：主题内部标识；</li>
     *   <li>{@code displayName}：UI 显示用的人类可读名；</li>
     *   <li>{@code isMissing}：该成员在模型中查不到。</li>
     * </ul>
     */
    public record ResourceLeaf(
            String resourceKey,
            String displayName,
            boolean isMissing
    ) {}

    /**
     * 手工 add 的成员：{@code isMissing} 表达"当前模型里查不到"。
     */
    public record DirectMemberLeaf(
            String resourceKey,
            String displayName,
            boolean isMissing
    ) {}
}
