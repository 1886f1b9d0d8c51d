/*
 * Looks up one tenant's active datasource row in the CIP database and turns it into a
 * CipDatasourceConfig, taking the connection details from the row's conn_config JSON. Each call
 * borrows a connection from DatabaseConfigManager and closes it when done. Every failure path is
 * logged at warn level and ends in null, so callers only need a null check.
 */
package com.renvanex.gateway.jdbc.cip;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renvanex.gateway.can.service.DatabaseConfigManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Reads tenant datasources from the CIP database (table cip_datasource).
 */
@Component
public class CipDatasourceClient {

    private static final Logger log = LoggerFactory.getLogger(CipDatasourceClient.class);

    /**
     * ORDER BY source_name makes the choice stable when a tenant has several active rows, since
     * only the first row is read: rows "b_src" and "a_src" yield "a_src".
     */
    private static final String SQL = "SELECT source_name, source_display_name, conn_config FROM cip_datasource "
            + "WHERE tenant_id = ? AND is_active = TRUE ORDER BY source_name";

    private final DatabaseConfigManager dbConfigManager;
    private final ObjectMapper objectMapper;

    public CipDatasourceClient(DatabaseConfigManager dbConfigManager, ObjectMapper objectMapper) {
        this.dbConfigManager = dbConfigManager;
        this.objectMapper = objectMapper;
    }

    /**
     * Returns the tenant's first active datasource by source_name, or null when there is no CIP
     * pool, no row, the conn_config JSON is invalid or the query fails.
     */
    public CipDatasourceConfig findByTenant(String tenantId) {
        Connection conn = dbConfigManager.getCipConnection();
        if (conn == null) {
            log.warn("CIP connection not available, no datasource for tenant {}", tenantId);
            return null;
        }
        // Naming conn in the try header closes it together with the statement, whether the method
        // returns normally, returns early or throws.
        try (conn; PreparedStatement stmt = conn.prepareStatement(SQL)) {
            stmt.setString(1, tenantId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    log.warn("No active CIP datasource for tenant {}", tenantId);
                    return null;
                }
                // Malformed JSON throws here and ends in the catch below as null. Valid JSON that
                // lacks a key still gives a config, with that field null through text().
                JsonNode json = objectMapper.readTree(rs.getString("conn_config"));
                return new CipDatasourceConfig(tenantId,
                        rs.getString("source_name"),
                        rs.getString("source_display_name"),
                        text(json, "engineType"),
                        text(json, "url"),
                        text(json, "user"),
                        text(json, "password"));
            }
        } catch (Exception e) {
            log.warn("Failed to read CIP datasource for tenant {}: {}", tenantId, e.getMessage());
            return null;
        }
    }

    /**
     * A missing key or a JSON null gives null, and any other value is turned into text, so a
     * number 5432 becomes "5432".
     */
    private static String text(JsonNode json, String key) {
        return json != null && json.hasNonNull(key) ? json.get(key).asText() : null;
    }
}
