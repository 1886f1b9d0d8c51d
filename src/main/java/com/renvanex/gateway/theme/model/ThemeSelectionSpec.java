package com.renvanex.gateway.theme.model;

import java.util.List;

/**
 * 主题"选择意图"快照（对应 {@code data_themes.selection_spec} 列）。
 * <p>
 * 每个 bucket（metrics / dimensions）下两种绑定模式并存：
 * <ul>
 *   <li>{@code direct}：具体 metric / dim 个体（手工 add 单个成员）；</li>
 *   <li>{@code categories}：选中的子集目录类别（categoryId + categoryName）。</li>
 * </ul>
 * 缺失的 bucket 一律视为 {@link Bucket#empty()}。
 *
 * @param metrics    指标侧选择意图；never null
 * @param dimensions 维度侧选择意图；never null
 */
public record ThemeSelectionSpec(Bucket metrics, Bucket dimensions) {

    /**
     * Null buckets become empty, so callers can read metrics and dimensions without null checks.
     */
    public ThemeSelectionSpec {
        if (metrics == null) metrics = Bucket.empty();
        if (dimensions == null) dimensions = Bucket.empty();
    }

    public static ThemeSelectionSpec empty() {
        return new ThemeSelectionSpec(Bucket.empty(), Bucket.empty());
    }

    /**
     * 单侧（metrics 或 dimensions）的选择意图容器；列表均为不可变副本，null 视为空列表。
     *
     * @param direct     直接选择的具体成员 ID 列表
     * @param categories 子集目录类别绑定列表
     */
    public record Bucket(List<String> direct, List<CategorySelection> categories) {

        public Bucket {
            // Copying makes the lists immutable; List.copyOf also throws NullPointerException if
            // any element is null.
            direct = direct == null ? List.of() : List.copyOf(direct);
            categories = categories == null ? List.of() : List.copyOf(categories);
        }

        public static Bucket empty() {
            return new Bucket(List.of(), List.of());
        }
    }

    /**
     * 用户勾选的一个子集目录类别节点的快照。
     */
    public record CategorySelection(String categoryId, String categoryName) {}
}
