/*
 * Turns dataset names into physical table GUIDs for one tenant, using a single borrowed connection
 * for two lookups. resolve runs querySemanticDataset to compose a middle name per dataset, then
 * runs queryAccelerateViewConfig on those middle names, and joins the two maps. Names missing from
 * either lookup are dropped. The connection is closed in every outcome. Any exception is logged,
 * and the result is an empty map.
 */
package com.renvanex.gateway.jdbc.service;

import com.renvanex.gateway.can.service.DatabaseConfigManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 物理表名解析器。
 *
 * <p>通过 PG 连接查询 semantic_dataset 和 semantic_accelerate_view_config，
 * 将数据集名称解析为物理表 GUID。
 *
 * <p>查询链路：
 * <ol>
 *   <li>semantic_dataset: name → catalog_name + schema_name → "catalog__schema__name"</li>
 *   <li>semantic_accelerate_view_config: name → view_guid</li>
 * </ol>
 */
@Service
public class DatasetTableResolver {

    private static final Logger log = LoggerFactory.getLogger(DatasetTableResolver.class);

    private final DatabaseConfigManager dbConfigManager;

    public DatasetTableResolver(DatabaseConfigManager dbConfigManager) {
        this.dbConfigManager = dbConfigManager;
    }

    /**
     * 批量解析数据集名称 → 物理表 GUID 映射。
     *
     * @return 数据集名称 → 物理表 GUID 的映射，无法解析的数据集不包含
     */
    public Map<String, String> resolve(String tenantId, List<String> datasetNames) {
        // Returns before touching the database. This also avoids building an "IN ()" clause with
        // no placeholders, which SQL rejects.
        if (datasetNames == null || datasetNames.isEmpty()) {
            return Collections.emptyMap();
        }

        // The connection is owned here and closed in the finally block below.
        Connection conn = dbConfigManager.getConnection();
        if (conn == null) {
            log.warn("PG connection not available, skipping physical table resolution");
            return Collections.emptyMap();
        }

        try {
            // Step 1: dataset name → catalog__schema__name
            Map<String, String> nameToMiddle = querySemanticDataset(conn, tenantId, datasetNames);
            // Skips the second query when nothing matched, which again avoids an empty IN list.
            if (nameToMiddle.isEmpty()) {
                return Collections.emptyMap();
            }

            // Step 2: middle_name → view_guid
            Map<String, String> middleToGuid = queryAccelerateViewConfig(conn,
                    new ArrayList<>(nameToMiddle.values()));

            // Step 3: 组合 name → guid
            Map<String, String> result = new LinkedHashMap<>();
            // Joins the two maps in input-row order. For example, "orders" maps to
            // "hive__dw__orders", which maps to "g1", giving orders → g1. A dataset whose middle
            // name has no view GUID is left out of the result.
            for (Map.Entry<String, String> e : nameToMiddle.entrySet()) {
                String guid = middleToGuid.get(e.getValue());
                if (guid != null) {
                    result.put(e.getKey(), guid);
                }
            }
            return result;
        } catch (Exception e) {
            // Only the message is logged. The caller gets an empty map, the same as when nothing
            // matched.
            log.error("Failed to resolve physical table names: {}", e.getMessage());
            return Collections.emptyMap();
        } finally {
            // Close errors are swallowed so they cannot replace the result or the original
            // exception.
            try { conn.close(); } catch (Exception ignored) {}
        }
    }

    private Map<String, String> querySemanticDataset(Connection conn, String tenantId, List<String> names)
            throws Exception {
        // One placeholder per name: three names give "?,?,?". The tenant id is bound after them,
        // at index n+1.
        String placeholders = String.join(",", Collections.nCopies(names.size(), "?"));
        String sql = "SELECT name, catalog_name, schema_name FROM public.semantic_dataset " +
                "WHERE name IN (" + placeholders + ") AND tenant_id = ? AND is_deleted = false";

        Map<String, String> result = new LinkedHashMap<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            int idx = 1;
            for (String name : names) {
                stmt.setString(idx++, name);
            }
            // After the loop, idx equals names.size() + 1, which is the tenant_id placeholder.
            stmt.setString(idx, tenantId);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString("name");
                    // When several rows carry the same name, the first one read wins. With no
                    // ORDER BY, which row that is is not fixed. String concatenation writes a NULL
                    // catalog or schema as "null".
                    if (!result.containsKey(name)) {
                        String catalogName = rs.getString("catalog_name");
                        String schemaName = rs.getString("schema_name");
                        // For example, catalog "hive", schema "dw" and name "orders" produce
                        // "hive__dw__orders", the key used in the second lookup.
                        result.put(name, catalogName + "__" + schemaName + "__" + name);
                    }
                }
            }
        }
        return result;
    }

    private Map<String, String> queryAccelerateViewConfig(Connection conn, List<String> middleNames)
            throws Exception {
        // This lookup filters on name and is_deleted only. Tenant scoping comes from the composed
        // names passed in.
        String placeholders = String.join(",", Collections.nCopies(middleNames.size(), "?"));
        String sql = "SELECT name, view_guid FROM public.semantic_accelerate_view_config " +
                "WHERE name IN (" + placeholders + ") AND is_deleted = false";

        Map<String, String> result = new LinkedHashMap<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            int idx = 1;
            for (String name : middleNames) {
                stmt.setString(idx++, name);
            }

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString("name");
                    // Keeps the first view_guid seen for each name.
                    if (!result.containsKey(name)) {
                        result.put(name, rs.getString("view_guid"));
                    }
                }
            }
        }
        return result;
    }
}
