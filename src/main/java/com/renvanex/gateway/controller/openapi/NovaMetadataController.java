/*
 * Gives an API key with the manage-keys flag the decrypted connection details of a tenant's metric
 * backend, rewritten into a JDBC URL and driver class. The checks run in a fixed order: UID
 * callers are refused, then the key flag is checked, then the tenant header must be present, then
 * the tenant needs a config whose engine type maps to JDBC. Each failure throws before any
 * credential is returned.
 */
package com.renvanex.gateway.controller.openapi;

import com.renvanex.gateway.auth.model.ApiKeyInfo;
import com.renvanex.gateway.controller.dto.CanDatasourceMetadataResponse;
import com.renvanex.gateway.jdbc.cip.EngineTypeMapper;
import com.renvanex.gateway.jdbc.service.JdbcConfigManager;
import com.renvanex.gateway.shared.exception.GatewayForbiddenException;
import com.renvanex.gateway.shared.exception.GatewayValidationException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * 返回租户 CAN 指标库数据源的连接元数据（含解密后的凭证，
 * credentialScope="nova-restricted"），仅限具备密钥管理权限的 API Key 调用。
 */
@RestController
public class NovaMetadataController {

    /**
     * Fixed label sent in every response alongside the credentials.
     */
    private static final String CREDENTIAL_SCOPE = "nova-restricted";

    private final JdbcConfigManager jdbcConfigManager;
    private final EngineTypeMapper engineTypeMapper;

    public NovaMetadataController(JdbcConfigManager jdbcConfigManager,
                                  EngineTypeMapper engineTypeMapper) {
        this.jdbcConfigManager = jdbcConfigManager;
        this.engineTypeMapper = engineTypeMapper;
    }

    /**
     * 返回 X-Tenant-Id 所指租户的数据源元数据：JDBC URL、驱动类与凭证。
     */
    @GetMapping("/api/metadata/can_datasource")
    public CanDatasourceMetadataResponse canDatasource(
            @RequestHeader(value = "X-Tenant-Id", required = false) String tenantIdHeader,
            HttpServletRequest request) {
        // UID (JWT) caller is rejected with 403 — this surface is admin-only.
        String authType = (String) request.getAttribute("authType");
        if ("UID".equals(authType)) {
            throw new GatewayForbiddenException(
                    "this endpoint requires X-API-Key authentication");
        }
        // 需要具备密钥管理权限的 API Key
        com.renvanex.gateway.auth.model.ApiKeyInfo keyInfo =
                (com.renvanex.gateway.auth.model.ApiKeyInfo) request.getAttribute("apiKeyInfo");
        // A request with no apiKeyInfo attribute also fails here. So a caller whose authType is
        // null or anything but UID still needs a key with the manage-keys flag.
        if (keyInfo == null || !keyInfo.isCanManageKeys()) {
            throw new GatewayForbiddenException("admin scope required");
        }

        // Validation comes after the authorization checks, so an unauthorized caller gets 403 even
        // without the header. The tenant comes from this header, not from the tenantId request
        // attribute that the other controllers read.
        if (tenantIdHeader == null || tenantIdHeader.isBlank()) {
            throw new GatewayValidationException("X-Tenant-Id header is required");
        }
        String tenantId = tenantIdHeader;

        // 读取该租户解密后的 jdbc 配置；未配置时返回 403。
        Map<String, Object> config = jdbcConfigManager.getConfigDecryptedStrict(tenantId);
        if (config == null) {
            throw new GatewayForbiddenException(
                    "no metric backend configured for tenant " + tenantId);
        }

        String engineType = (String) config.get("engineType");
        // The stored url and engineType are rewritten with null as the third argument. An
        // unsupported result becomes 403 instead of a partial response.
        EngineTypeMapper.Rewrite mapping = engineTypeMapper.rewrite(
                (String) config.get("url"), engineType, null);
        if (!mapping.supported()) {
            throw new GatewayForbiddenException(
                    "engineType " + engineType + " has no JDBC mapping");
        }

        return new CanDatasourceMetadataResponse(
                tenantId,
                engineType,
                mapping.jdbcUrl(),
                mapping.driverClass(),
                (String) config.get("username"),
                (String) config.get("password"),
                CREDENTIAL_SCOPE
        );
    }
}
