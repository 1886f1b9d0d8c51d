package com.renvanex.gateway.theme.dto;

/**
 * 主题创建 HTTP 请求体。
 */
public record ThemeCreateRequest(String tenantId, String name, String description) {}
