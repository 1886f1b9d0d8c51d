/*
 * Stores one JDBC connection config per tenant in the jdbc_configs table and exchanges it as a map
 * keyed by camelCase names. save first looks the tenant up and then either inserts a new row or
 * updates the existing one. created_at is written only on insert, while updated_at is written on
 * every save. Integer settings fall back to 5, 1000 and 30 when the incoming value is absent or
 * not a Number.
 */
package com.renvanex.gateway.jdbc.repository;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcConfigRepository {

    private final JdbcTemplate jdbc;

    public JdbcConfigRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Maps the row column by column into an insertion-ordered map. JDBC getInt and getLong return
     * 0 for SQL NULL, so the numeric keys are always boxed numbers and never null. Returns null
     * when no row matches.
     */
    public Map<String, Object> findByTenantId(String tenantId) {
        List<Map<String, Object>> rows = jdbc.query(
                "SELECT tenant_id, engine_type, url, username, password, max_pool_size, max_rows, query_timeout_seconds, last_sync_error, created_at, updated_at FROM jdbc_configs WHERE tenant_id = ?",
                (rs, rowNum) -> {
                    Map<String, Object> m = new LinkedHashMap<String, Object>();
                    m.put("tenantId", rs.getString("tenant_id"));
                    m.put("engineType", rs.getString("engine_type"));
                    m.put("url", rs.getString("url"));
                    m.put("username", rs.getString("username"));
                    m.put("password", rs.getString("password"));
                    m.put("maxPoolSize", rs.getInt("max_pool_size"));
                    m.put("maxRows", rs.getInt("max_rows"));
                    m.put("queryTimeoutSeconds", rs.getInt("query_timeout_seconds"));
                    m.put("lastSyncError", rs.getString("last_sync_error"));
                    m.put("createdAt", rs.getLong("created_at"));
                    m.put("updatedAt", rs.getLong("updated_at"));
                    return m;
                },
                tenantId);
        // If several rows share the tenant id, only the first one returned is used, and the query
        // does not fix that order.
        return rows.isEmpty() ? null : rows.get(0);
    }

    public void save(String tenantId, Map<String, Object> cfg) {
        // Epoch milliseconds. On insert, created_at and updated_at get this same value.
        long now = System.currentTimeMillis();
        // Whether a row already exists decides between INSERT and UPDATE.
        Map<String, Object> existing = findByTenantId(tenantId);
        if (existing == null) {
            jdbc.update(
                    "INSERT INTO jdbc_configs (tenant_id, engine_type, url, username, password, max_pool_size, max_rows, query_timeout_seconds, last_sync_error, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    tenantId, cfg.get("engineType"), cfg.get("url"), cfg.get("username"), cfg.get("password"),
                    intOrDefault(cfg.get("maxPoolSize"), 5),
                    intOrDefault(cfg.get("maxRows"), 1000),
                    intOrDefault(cfg.get("queryTimeoutSeconds"), 30),
                    cfg.get("lastSyncError"), now, now);
        } else {
            // Every column except created_at is overwritten. A string key missing from cfg
            // therefore becomes NULL, and a missing integer key becomes its default.
            jdbc.update(
                    "UPDATE jdbc_configs SET engine_type=?, url=?, username=?, password=?, max_pool_size=?, max_rows=?, query_timeout_seconds=?, last_sync_error=?, updated_at=? WHERE tenant_id=?",
                    cfg.get("engineType"), cfg.get("url"), cfg.get("username"), cfg.get("password"),
                    intOrDefault(cfg.get("maxPoolSize"), 5),
                    intOrDefault(cfg.get("maxRows"), 1000),
                    intOrDefault(cfg.get("queryTimeoutSeconds"), 30),
                    cfg.get("lastSyncError"), now, tenantId);
        }
    }

    public void deleteByTenantId(String tenantId) {
        jdbc.update("DELETE FROM jdbc_configs WHERE tenant_id = ?", tenantId);
    }

    /**
     * Only Number instances convert: 7L gives 7 and 3.9 truncates to 3. The String "7" or null
     * gives defaultValue.
     */
    private static int intOrDefault(Object value, int defaultValue) {
        return value instanceof Number n ? n.intValue() : defaultValue;
    }
}
