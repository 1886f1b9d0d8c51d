package com.renvanex.gateway.theme.dto;

import java.util.List;

/**
 * 主题 metrics / dimensions 类别选择请求体。
 * <p>
 * 传入要<b>加入</b>主题的子集目录类别列表（类别 id + 类别名）。
 */
public record ThemeCategoryMembersRequest(List<CategoryItem> categories) {

    /**
     * One category to add to the theme: its id and its display name.
     */
    public record CategoryItem(String categoryId, String categoryName) {}
}
