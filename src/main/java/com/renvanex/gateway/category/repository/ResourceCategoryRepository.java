/*
 * Stores category snapshots per tenant and type in the resource_categories table through
 * JdbcTemplate. A snapshot is written by deleting every row for the tenant and type and then
 * batch-inserting the new list in one transaction. It is read back sorted by sort position, and
 * all of a tenant's rows can be removed at once. The type column holds the enum's canType string,
 * which fromCanType maps back on read.
 */
package com.renvanex.gateway.category.repository;

import com.renvanex.gateway.category.model.ResourceCategory;
import com.renvanex.gateway.category.model.ResourceCategoryType;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class ResourceCategoryRepository {

    private final JdbcTemplate jdbc;

    public ResourceCategoryRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Delete and insert share one Spring transaction, so a failing insert also rolls back the
     * delete and leaves the old snapshot. The annotation only takes effect when the method is
     * called through the Spring proxy.
     */
    @Transactional
    public void replaceForTenantAndType(String tenantId, ResourceCategoryType categoryType,
                                        List<ResourceCategory> categories) {
        jdbc.update(
                "DELETE FROM resource_categories WHERE tenant_id = ? AND category_type = ?",
                tenantId,
                categoryType.canType()
        );
        // An empty list only clears the pair; the batch call is skipped.
        if (categories.isEmpty()) {
            return;
        }
        jdbc.batchUpdate(
                """
                INSERT INTO resource_categories
                  (tenant_id, category_type, category_id, name, parent_id, sort_order, raw_json, synced_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                """,
                new BatchPreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement ps, int i) throws SQLException {
                        // Each row's own tenant and type are written, not the method arguments, so
                        // rows must carry the same pair or they land outside the set that was just
                        // deleted.
                        ResourceCategory category = categories.get(i);
                        ps.setString(1, category.tenantId());
                        ps.setString(2, category.categoryType().canType());
                        ps.setString(3, category.categoryId());
                        ps.setString(4, category.name());
                        ps.setString(5, category.parentId());
                        // setInt cannot take null, so a missing sort order is bound as SQL NULL
                        // through setObject.
                        if (category.sortOrder() == null) {
                            ps.setObject(6, null);
                        } else {
                            ps.setInt(6, category.sortOrder());
                        }
                        ps.setString(7, category.rawJson());
                        ps.setLong(8, category.syncedAt());
                    }

                    @Override
                    public int getBatchSize() {
                        return categories.size();
                    }
                }
        );
    }

    /**
     * Rows come back sorted by sort_order, then category_id. The Integer cast keeps a NULL sort
     * order as null instead of turning it into 0.
     */
    public List<ResourceCategory> findByTenantAndType(String tenantId, ResourceCategoryType categoryType) {
        return jdbc.query(
                """
                SELECT tenant_id, category_type, category_id, name, parent_id, sort_order, raw_json, synced_at
                FROM resource_categories
                WHERE tenant_id = ? AND category_type = ?
                ORDER BY sort_order ASC, category_id ASC
                """,
                (rs, rowNum) -> new ResourceCategory(
                        rs.getString("tenant_id"),
                        ResourceCategoryType.fromCanType(rs.getString("category_type")),
                        rs.getString("category_id"),
                        rs.getString("name"),
                        rs.getString("parent_id"),
                        (Integer) rs.getObject("sort_order"),
                        rs.getString("raw_json"),
                        rs.getLong("synced_at")
                ),
                tenantId,
                categoryType.canType()
        );
    }

    /**
     * Removes every category type for the tenant; the snapshot service's in-memory cache is not
     * evicted here.
     */
    public void deleteByTenant(String tenantId) {
        jdbc.update("DELETE FROM resource_categories WHERE tenant_id = ?", tenantId);
    }
}
