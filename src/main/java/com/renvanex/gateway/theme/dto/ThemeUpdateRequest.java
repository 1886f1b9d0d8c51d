package com.renvanex.gateway.theme.dto;

/**
 * 主题基础信息更新（不动成员）。
 */
public record ThemeUpdateRequest(String name, String description) {}
