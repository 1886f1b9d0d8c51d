/*
 * Looks up CAN platform API keys in the semantic-layer database with plain JDBC. resolveOwner maps
 * a key to its tenant and display name, resolveCanApiKey maps a tenant and user to one key, and
 * isDbConfigured reports whether host and semanticDatabase are set. Both lookups skip rows with
 * is_deleted set, and each turns every failure into null after logging a warning.
 */
package com.renvanex.gateway.auth.service;

import com.renvanex.gateway.can.service.DatabaseConfigManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * CAN 平台 API key 解析：经语义层数据库（{@link DatabaseConfigManager#getConnection()}）
 * 查询 {@code public.semantic_api_key}。连接每次用完即关闭。
 */
@Service
public class CanKeyResolver {

    private static final Logger log = LoggerFactory.getLogger(CanKeyResolver.class);

    private final DatabaseConfigManager dbConfigManager;

    /** 平台 key 的归属：租户与展示名。 */
    public record CanKeyOwner(String tenantId, String name) {}

    public CanKeyResolver(DatabaseConfigManager dbConfigManager) {
        this.dbConfigManager = dbConfigManager;
    }

    /**
     * 按 key 查归属；name 为空白时用 user_id。无连接、无记录或 SQL 出错返回 null。
     */
    public CanKeyOwner resolveOwner(String apiKey) {
        Connection conn = dbConfigManager.getConnection();
        // A null connection is treated the same as a missing row.
        if (conn == null) return null;
        // Listing conn in the try header closes it on every exit, including the early returns of
        // null.
        try (conn; PreparedStatement stmt = conn.prepareStatement(
                "SELECT tenant_id, user_id, name FROM public.semantic_api_key "
                        + "WHERE api_key = ? AND is_deleted = FALSE")) {
            stmt.setString(1, apiKey);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) return null;
                String name = rs.getString("name");
                // Example: a row with name "  " and user_id "u42" yields the owner name "u42".
                if (name == null || name.isBlank()) {
                    name = rs.getString("user_id");
                }
                // tenant_id is passed on as stored and is null if the column is.
                return new CanKeyOwner(rs.getString("tenant_id"), name);
            }
        } catch (Exception e) {
            log.warn("Failed to resolve CAN API key owner: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 查询租户用户的 CAN 平台 API key（按 api_key 排序取第一条）；没有或出错返回 null。
     */
    public String resolveCanApiKey(String tenantId, String userId) {
        Connection conn = dbConfigManager.getConnection();
        if (conn == null) return null;
        // ORDER BY api_key makes the chosen key stable when a user has several undeleted keys.
        try (conn; PreparedStatement stmt = conn.prepareStatement(
                "SELECT api_key FROM public.semantic_api_key "
                        + "WHERE tenant_id = ? AND user_id = ? AND is_deleted = FALSE ORDER BY api_key")) {
            stmt.setString(1, tenantId);
            stmt.setString(2, userId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getString("api_key") : null;
            }
        } catch (Exception e) {
            log.warn("Failed to resolve CAN API key for tenant={}, userId={}: {}", tenantId, userId, e.getMessage());
            return null;
        }
    }

    /** 语义层数据库是否已配置（host 与 semanticDatabase 均非空白）。 */
    public boolean isDbConfigured() {
        Map<String, Object> config = dbConfigManager.getConfig();
        // Values are tested through toString, so a non-string host, such as a number, also counts
        // as configured.
        return config != null && isNonBlank(config.get("host")) && isNonBlank(config.get("semanticDatabase"));
    }

    private static boolean isNonBlank(Object value) {
        return value != null && !value.toString().isBlank();
    }
}
