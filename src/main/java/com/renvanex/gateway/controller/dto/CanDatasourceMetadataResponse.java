package com.renvanex.gateway.controller.dto;

/**
 * GET /api/metadata/can_datasource 的响应：租户数据源的 JDBC 连接信息与凭证。
 *
 * @param credentialScope 凭证的使用范围，例如 "nova-restricted"
 */
public record CanDatasourceMetadataResponse(
        String tenantId,
        String engineType,
        String jdbcUrl,
        String driverClass,
        String username,
        String password,
        String credentialScope
) {}
