/*
 * Reads and writes the three attribution configuration tables through JdbcTemplate with positional
 * parameters. Each insert generates a random UUID string as the id, and each insert and update
 * stamps updated_at with the current epoch milliseconds. Trees and level lists are written as JSON
 * text through the injected ObjectMapper and turned back into objects by the row mappers. Update
 * and delete methods return the affected row count, so 0 means nothing matched, and the by-id
 * lookups return null when no row matches. The clear…DefaultsExcept methods reset is_default on
 * the other rows of a tenant and metric, which lets a caller keep a single default.
 */
package com.renvanex.gateway.attribution.repository;

import com.renvanex.gateway.attribution.model.AttributionCorrelation;
import com.renvanex.gateway.attribution.model.AttributionDimension;
import com.renvanex.gateway.attribution.model.AttributionFactor;
import com.renvanex.gateway.attribution.model.AttributionLevel;
import com.renvanex.gateway.attribution.model.AttributionTree;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * 归因三张配置表的 JDBC repository。
 *
 * <p>字段映射采用 JdbcTemplate + RowMapper，
 * JSON 列（{@code tree_json} / {@code levels_json}）以文本存储，读写时手工走
 * {@link ObjectMapper}；列值为 NULL 时映射为 null。
 */
@Repository
public class AttributionRepository {

    private final JdbcTemplate jdbc;
    /**
     * Used in both directions for tree_json and levels_json, so its configuration decides the
     * stored JSON shape.
     */
    private final ObjectMapper mapper;

    public AttributionRepository(JdbcTemplate jdbc, ObjectMapper mapper) {
        this.jdbc = jdbc;
        this.mapper = mapper;
    }

    // ===== attribution_factor =====

    public String insertFactor(String tenantId, String metricName, String name, boolean isDefault,
                               boolean enabled, AttributionTree tree, String remark, String updatedBy) {
        // The id is created here rather than by the database, and it is returned so the caller can
        // refer to the new row.
        String id = UUID.randomUUID().toString();
        // Argument order must match the column list. A null tree is written as the JSON text null,
        // which reads back as null.
        jdbc.update("INSERT INTO attribution_factor(id,tenant_id,metric_name,name,is_default,enabled,"
                + "tree_json,remark,updated_at,updated_by) VALUES(?,?,?,?,?,?,?,?,?,?)",
                id, tenantId, metricName, name, isDefault, enabled,
                toJson(tree), remark, System.currentTimeMillis(), updatedBy);
        return id;
    }

    /** @return 受影响行数；0 表示无此 id。 */
    public int updateFactor(String id, String name, boolean isDefault, boolean enabled,
                            AttributionTree tree, String remark, String updatedBy) {
        // Every editable column is overwritten, so a caller changing one field must pass the
        // current values of the rest; tenant_id and metric_name are not changed.
        return jdbc.update("UPDATE attribution_factor SET name=?, is_default=?, enabled=?, tree_json=?, "
                + "remark=?, updated_at=?, updated_by=? WHERE id=?",
                name, isDefault, enabled, toJson(tree),
                remark, System.currentTimeMillis(), updatedBy, id);
    }

    public int deleteFactor(String id) {
        return jdbc.update("DELETE FROM attribution_factor WHERE id=?", id);
    }

    /**
     * 按 id 单查因子；不存在时返回 null。
     */
    public AttributionFactor findFactorById(String id) {
        // query returns a list so that a missing id gives an empty result instead of an exception;
        // only the first row is used.
        List<AttributionFactor> rows = jdbc.query(
                "SELECT id,tenant_id,metric_name,name,is_default,enabled,tree_json,remark,updated_at,updated_by "
                + "FROM attribution_factor WHERE id=?", factorMapper(), id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * onlyEnabled only appends a fixed SQL fragment, so tenantId and metricName stay bound
     * parameters; the most recently updated rows come first.
     */
    public List<AttributionFactor> findFactorsByMetric(String tenantId, String metricName, boolean onlyEnabled) {
        String sql = "SELECT id,tenant_id,metric_name,name,is_default,enabled,tree_json,remark,updated_at,updated_by "
                + "FROM attribution_factor WHERE tenant_id=? AND metric_name=?"
                + (onlyEnabled ? " AND enabled=TRUE" : "")
                + " ORDER BY updated_at DESC";
        return jdbc.query(sql, factorMapper(), tenantId, metricName);
    }

    /** 拉取租户下所有已启用的因子；无 metricName 过滤。 */
    public List<com.renvanex.gateway.attribution.model.AttributionFactor> findEnabledFactorsByTenant(String tenantId) {
        // There is no ORDER BY, so rows come back in whatever order the database returns them.
        return jdbc.query(
                "SELECT id,tenant_id,metric_name,name,is_default,enabled,tree_json,remark,updated_at,updated_by "
                + "FROM attribution_factor WHERE tenant_id=? AND enabled=TRUE",
                factorMapper(), tenantId);
    }

    /**
     * Resets is_default on every row of the same tenant and metric except keepId, and never sets
     * keepId itself. Example: with rows A and B both default and keepId B, A becomes FALSE and B
     * is untouched.
     */
    public int clearFactorDefaultsExcept(String tenantId, String metricName, String keepId) {
        return jdbc.update("UPDATE attribution_factor SET is_default=FALSE "
                + "WHERE tenant_id=? AND metric_name=? AND id<>?", tenantId, metricName, keepId);
    }

    /**
     * Removes all of a tenant's factors in one statement and returns how many were deleted.
     */
    public int deleteFactorsByTenant(String tenantId) {
        return jdbc.update("DELETE FROM attribution_factor WHERE tenant_id=?", tenantId);
    }

    // ===== attribution_dimension =====

    public String insertDimension(String tenantId, String metricName, String name, boolean isDefault,
                                  boolean enabled, List<AttributionLevel> levels, String remark,
                                  String updatedBy) {
        // Same id and timestamp handling as insertFactor; the levels list goes into levels_json as
        // a JSON array.
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO attribution_dimension(id,tenant_id,metric_name,name,is_default,enabled,"
                + "levels_json,remark,updated_at,updated_by) VALUES(?,?,?,?,?,?,?,?,?,?)",
                id, tenantId, metricName, name, isDefault, enabled,
                toJson(levels), remark, System.currentTimeMillis(), updatedBy);
        return id;
    }

    public int updateDimension(String id, String name, boolean isDefault, boolean enabled,
                               List<AttributionLevel> levels, String remark, String updatedBy) {
        // As in updateFactor, every editable column is rewritten while tenant and metric stay
        // fixed.
        return jdbc.update("UPDATE attribution_dimension SET name=?, is_default=?, enabled=?, "
                + "levels_json=?, remark=?, updated_at=?, updated_by=? WHERE id=?",
                name, isDefault, enabled, toJson(levels),
                remark, System.currentTimeMillis(), updatedBy, id);
    }

    public int deleteDimension(String id) {
        return jdbc.update("DELETE FROM attribution_dimension WHERE id=?", id);
    }

    public AttributionDimension findDimensionById(String id) {
        List<AttributionDimension> rows = jdbc.query(
                "SELECT id,tenant_id,metric_name,name,is_default,enabled,levels_json,remark,updated_at,updated_by "
                + "FROM attribution_dimension WHERE id=?", dimensionMapper(), id);
        // Returns null when no row has this id.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Same filter and ordering rules as findFactorsByMetric.
     */
    public List<AttributionDimension> findDimensionsByMetric(String tenantId, String metricName, boolean onlyEnabled) {
        String sql = "SELECT id,tenant_id,metric_name,name,is_default,enabled,levels_json,remark,updated_at,updated_by "
                + "FROM attribution_dimension WHERE tenant_id=? AND metric_name=?"
                + (onlyEnabled ? " AND enabled=TRUE" : "")
                + " ORDER BY updated_at DESC";
        return jdbc.query(sql, dimensionMapper(), tenantId, metricName);
    }

    /**
     * Same reset rule as clearFactorDefaultsExcept, applied to dimensions.
     */
    public int clearDimensionDefaultsExcept(String tenantId, String metricName, String keepId) {
        return jdbc.update("UPDATE attribution_dimension SET is_default=FALSE "
                + "WHERE tenant_id=? AND metric_name=? AND id<>?", tenantId, metricName, keepId);
    }

    public int deleteDimensionsByTenant(String tenantId) {
        return jdbc.update("DELETE FROM attribution_dimension WHERE tenant_id=?", tenantId);
    }

    // ===== attribution_correlation =====

    public String insertCorrelation(String tenantId, String metricName, String relatedMetric,
                                    String direction, String description, boolean enabled, String updatedBy) {
        // Correlations have no JSON column and no default flag; relatedMetric is set only here.
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO attribution_correlation(id,tenant_id,metric_name,related_metric,"
                + "direction,description,enabled,updated_at,updated_by) VALUES(?,?,?,?,?,?,?,?,?)",
                id, tenantId, metricName, relatedMetric, direction, description, enabled,
                System.currentTimeMillis(), updatedBy);
        return id;
    }

    /**
     * Only direction, description and enabled can change; relatedMetric, tenant and metric stay as
     * they were inserted.
     */
    public int updateCorrelation(String id, String direction, String description, boolean enabled, String updatedBy) {
        return jdbc.update("UPDATE attribution_correlation SET direction=?, description=?, enabled=?, "
                + "updated_at=?, updated_by=? WHERE id=?",
                direction, description, enabled, System.currentTimeMillis(), updatedBy, id);
    }

    public int deleteCorrelation(String id) {
        return jdbc.update("DELETE FROM attribution_correlation WHERE id=?", id);
    }

    /**
     * Display name and missing flag are not read from the table; correlationMapper leaves them
     * null.
     */
    public AttributionCorrelation findCorrelationById(String id) {
        List<AttributionCorrelation> rows = jdbc.query(
                "SELECT id,tenant_id,metric_name,related_metric,direction,description,enabled,updated_at,updated_by "
                + "FROM attribution_correlation WHERE id=?", correlationMapper(), id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Same filter and ordering rules as the factor and dimension lookups.
     */
    public List<AttributionCorrelation> findCorrelationsByMetric(String tenantId, String metricName,
                                                                 boolean onlyEnabled) {
        String sql = "SELECT id,tenant_id,metric_name,related_metric,direction,description,enabled,updated_at,updated_by "
                + "FROM attribution_correlation WHERE tenant_id=? AND metric_name=?"
                + (onlyEnabled ? " AND enabled=TRUE" : "")
                + " ORDER BY updated_at DESC";
        return jdbc.query(sql, correlationMapper(), tenantId, metricName);
    }

    public int deleteCorrelationsByTenant(String tenantId) {
        // Removes all of a tenant's correlations and returns the count.
        return jdbc.update("DELETE FROM attribution_correlation WHERE tenant_id=?", tenantId);
    }

    /**
     * 从三表 UNION 出指定 tenant 下的所有 metric_name（去重、按名排序）。
     */
    public List<String> findConfiguredMetricNames(String tenantId) {
        // The same tenantId is bound three times, once per subquery. UNION already removes
        // duplicates, and the outer query returns one sorted list. Example: factors for cpu and
        // mem plus a correlation for cpu give [cpu, mem].
        return jdbc.queryForList(
                "SELECT DISTINCT metric_name FROM ( "
                + "SELECT metric_name FROM attribution_factor WHERE tenant_id=? "
                + "UNION SELECT metric_name FROM attribution_dimension WHERE tenant_id=? "
                + "UNION SELECT metric_name FROM attribution_correlation WHERE tenant_id=?) AS t "
                + "ORDER BY metric_name",
                String.class, tenantId, tenantId, tenantId);
    }

    // ===== mappers =====

    private RowMapper<AttributionFactor> factorMapper() {
        // getBoolean and getLong turn SQL NULL into false and 0, while a NULL tree_json becomes a
        // null tree.
        return (rs, rowNum) -> new AttributionFactor(
                rs.getString("id"),
                rs.getString("tenant_id"),
                rs.getString("metric_name"),
                rs.getString("name"),
                rs.getBoolean("is_default"),
                rs.getBoolean("enabled"),
                fromJson(rs.getString("tree_json"), AttributionTree.class),
                rs.getString("remark"),
                rs.getLong("updated_at"),
                rs.getString("updated_by"));
    }

    private RowMapper<AttributionDimension> dimensionMapper() {
        // levels_json needs a TypeReference so that Jackson builds a List of AttributionLevel
        // records instead of a list of maps.
        return (rs, rowNum) -> new AttributionDimension(
                rs.getString("id"),
                rs.getString("tenant_id"),
                rs.getString("metric_name"),
                rs.getString("name"),
                rs.getBoolean("is_default"),
                rs.getBoolean("enabled"),
                fromJson(rs.getString("levels_json"), new TypeReference<List<AttributionLevel>>() {}),
                rs.getString("remark"),
                rs.getLong("updated_at"),
                rs.getString("updated_by"));
    }

    private RowMapper<AttributionCorrelation> correlationMapper() {
        // The two nulls fill relatedMetricDisplayName and isMissing, which no column supplies.
        return (rs, rowNum) -> new AttributionCorrelation(
                rs.getString("id"),
                rs.getString("tenant_id"),
                rs.getString("metric_name"),
                rs.getString("related_metric"),
                null, null,
                rs.getString("direction"),
                rs.getString("description"),
                rs.getBoolean("enabled"),
                rs.getLong("updated_at"),
                rs.getString("updated_by"));
    }

    /**
     * toJson runs while the statement arguments are built, so a Jackson failure is rethrown
     * unchecked before the insert or update is sent.
     */
    private String toJson(Object o) {
        try {
            return mapper.writeValueAsString(o);
        } catch (Exception e) {
            throw new IllegalStateException("json encode failed", e);
        }
    }

    /**
     * A SQL NULL column returns null before Jackson is called; malformed JSON becomes an
     * IllegalStateException that aborts the whole query.
     */
    private <T> T fromJson(String s, Class<T> cls) {
        if (s == null) return null;
        try {
            return mapper.readValue(s, cls);
        } catch (Exception e) {
            throw new IllegalStateException("json decode failed", e);
        }
    }

    /**
     * Same rules as the Class overload, for generic targets such as List<AttributionLevel>.
     */
    private <T> T fromJson(String s, TypeReference<T> ref) {
        if (s == null) return null;
        try {
            return mapper.readValue(s, ref);
        } catch (Exception e) {
            throw new IllegalStateException("json decode failed", e);
        }
    }
}
