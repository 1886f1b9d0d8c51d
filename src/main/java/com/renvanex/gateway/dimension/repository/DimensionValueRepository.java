/*
 * Stores each tenant's dimension values and a per-dimension load record in two tables through
 * JdbcTemplate, and looks up values by normalized text. replaceValues swaps a dimension's whole
 * value set and upsertMeta records the load outcome. The two search methods share one ranking
 * expression, so both report EXACT, PREFIX or CONTAINS the same way, and deleteByTenantId clears
 * both tables for a tenant.
 */
package com.renvanex.gateway.dimension.repository;

import com.renvanex.gateway.search.SearchText;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * 维度值域持久层（表 {@code dim_values}、{@code dim_value_meta}）。
 * <p>
 * 值原样存于 {@code dim_value}，{@link SearchText#normalize} 后存于 {@code value_norm}；
 * 查询词同样归一化并做 LIKE 转义（转义符 {@code !}）。匹配类型：EXACT（相等）、PREFIX（前缀）、CONTAINS（包含）。
 */
@Repository
public class DimensionValueRepository {

    /** 超过该长度的值不入库（列宽 VARCHAR(1000)）。 */
    private static final int MAX_VALUE_LENGTH = 1000;

    /** 0 = EXACT, 1 = PREFIX, 2 = CONTAINS；两个参数依次为归一化词与前缀模式。 */
    private static final String RANK_EXPR =
            "CASE WHEN value_norm = ? THEN 0 WHEN value_norm LIKE ? ESCAPE '!' THEN 1 ELSE 2 END";

    /**
     * Shared by the INSERT and the meta SELECTs; the INSERT's bind values follow this order, while
     * mapMeta reads columns by name.
     */
    private static final String META_COLUMNS =
            "tenant_id, dim_name, status, value_count, cardinality_hint, loaded_at, ttl_expires_at, last_error";

    private final JdbcTemplate jdbc;

    public DimensionValueRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * 维度值加载元信息。
     *
     * @param status LOADED / NOT_RESOLVABLE / FAILED
     */
    public record DimValueMeta(String tenantId, String dimName, String status, Integer valueCount,
                               String cardinalityHint, long loadedAt, long ttlExpiresAt, String lastError) {}

    /** 单维度内的匹配值；matchType 为 EXACT / PREFIX / CONTAINS。 */
    public record DimValueMatch(String value, String matchType) {}

    /** 某维度对查询词的最佳匹配类型。 */
    public record DimValueDimMatch(String dimName, String matchType) {}

    public record DimValueRow(String dimName, String valueNorm) {}

    /** 整体替换某维度的值：先删后插（去重、去空白、跳过超长值），空列表即清空。 */
    @Transactional
    public void replaceValues(String tenantId, String dimName, List<String> values) {
        // The delete runs before the filtering, so an empty or all-invalid list still clears the
        // dimension; @Transactional commits the delete and the inserts together.
        jdbc.update("DELETE FROM dim_values WHERE tenant_id = ? AND dim_name = ?", tenantId, dimName);
        Set<String> distinct = new LinkedHashSet<>();
        // Duplicates are removed on the raw value, so two distinct values that normalize to the
        // same text are both stored.
        for (String v : values) {
            // The length limit counts Java chars.
            if (v == null || v.isBlank() || v.length() > MAX_VALUE_LENGTH) continue;
            distinct.add(v);
        }
        if (distinct.isEmpty()) return;
        List<Object[]> args = new ArrayList<>();
        for (String v : distinct) {
            // value_norm is filled here so searches can compare against normalized text.
            args.add(new Object[]{tenantId, dimName, v, SearchText.normalize(v)});
        }
        jdbc.batchUpdate(
                "INSERT INTO dim_values (tenant_id, dim_name, dim_value, value_norm) VALUES (?, ?, ?, ?)",
                args);
    }

    /** 按 (tenant_id, dim_name) 先 UPDATE，无行则 INSERT；并发插入冲突时再 UPDATE。 */
    public void upsertMeta(DimValueMeta m) {
        // A positive update count means the row already existed and no insert is needed.
        if (updateMeta(m) > 0) return;
        try {
            jdbc.update("INSERT INTO dim_value_meta (" + META_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    m.tenantId(), m.dimName(), m.status(), m.valueCount(), m.cardinalityHint(),
                    m.loadedAt(), m.ttlExpiresAt(), m.lastError());
        } catch (DuplicateKeyException e) {
            // Another writer inserted the row between the update and the insert; this second
            // update writes this meta over it, and its count is ignored.
            updateMeta(m);
        }
    }

    private int updateMeta(DimValueMeta m) {
        return jdbc.update("UPDATE dim_value_meta SET status = ?, value_count = ?, cardinality_hint = ?, "
                        + "loaded_at = ?, ttl_expires_at = ?, last_error = ? WHERE tenant_id = ? AND dim_name = ?",
                m.status(), m.valueCount(), m.cardinalityHint(), m.loadedAt(), m.ttlExpiresAt(), m.lastError(),
                m.tenantId(), m.dimName());
    }

    public Optional<DimValueMeta> findMeta(String tenantId, String dimName) {
        List<DimValueMeta> rows = jdbc.query(
                "SELECT " + META_COLUMNS + " FROM dim_value_meta WHERE tenant_id = ? AND dim_name = ?",
                (rs, i) -> mapMeta(rs), tenantId, dimName);
        // If several rows come back, the first one is taken.
        return rows.isEmpty() ? Optional.empty() : Optional.of(rows.get(0));
    }

    public List<DimValueMeta> findAllMetaByTenant(String tenantId) {
        // Rows come back sorted by dim_name.
        return jdbc.query(
                "SELECT " + META_COLUMNS + " FROM dim_value_meta WHERE tenant_id = ? ORDER BY dim_name",
                (rs, i) -> mapMeta(rs), tenantId);
    }

    /** 单维度内包含匹配，按 EXACT、PREFIX、CONTAINS，再按值长度、值排序；空白查询词返回空。 */
    public List<DimValueMatch> searchValues(String tenantId, String dimName, String query, int limit) {
        // Returning before any SQL keeps an empty pattern from turning into "%%" and matching
        // every value.
        String q = SearchText.normalize(query);
        if (q.isEmpty()) return List.of();
        String esc = escapeLike(q);
        // Bind order follows the SQL text: the two placeholders in RANK_EXPR come first, then
        // tenant, dimension and the contains pattern. For example, a normalized query "a_b" binds
        // "a_b", "a!_b%", tenantId, dimName, "%a!_b%", limit; equality uses the unescaped text
        // because = does not treat % or _ specially.
        return jdbc.query(
                "SELECT dim_value, " + RANK_EXPR + " AS match_rank FROM dim_values "
                        + "WHERE tenant_id = ? AND dim_name = ? AND value_norm LIKE ? ESCAPE '!' "
                        + "ORDER BY match_rank, LENGTH(dim_value), dim_value LIMIT ?",
                (rs, i) -> new DimValueMatch(rs.getString("dim_value"), matchType(rs.getInt("match_rank"))),
                q, esc + "%", tenantId, dimName, "%" + esc + "%", limit);
    }

    /** 租户下每个有包含匹配的维度及其最佳匹配类型；最佳在前，再按 dim_name。 */
    public List<DimValueDimMatch> findDimsByValue(String tenantId, String query, int limit) {
        String q = SearchText.normalize(query);
        if (q.isEmpty()) return List.of();
        String esc = escapeLike(q);
        // MIN over the per-row rank gives each dimension its best match, and LIMIT counts
        // dimensions rather than values; binds are ordered as in searchValues, without dimName.
        return jdbc.query(
                "SELECT dim_name, MIN(" + RANK_EXPR + ") AS best_rank FROM dim_values "
                        + "WHERE tenant_id = ? AND value_norm LIKE ? ESCAPE '!' "
                        + "GROUP BY dim_name ORDER BY best_rank, dim_name LIMIT ?",
                (rs, i) -> new DimValueDimMatch(rs.getString("dim_name"), matchType(rs.getInt("best_rank"))),
                q, esc + "%", tenantId, "%" + esc + "%", limit);
    }

    /** 给定维度（非空集合）的已入库值，最多 cap 行。 */
    public List<DimValueRow> findValuesForDims(String tenantId, Set<String> dimNames, int cap) {
        List<Object> args = new ArrayList<>();
        args.add(tenantId);
        args.addAll(dimNames);
        args.add(cap);
        // For example, dimNames {d1, d2} give "?, ?" and binds tenantId, d1, d2, cap.
        String placeholders = String.join(", ", Collections.nCopies(dimNames.size(), "?"));
        // There is no ORDER BY, so when cap cuts the result, the database decides which rows are
        // returned.
        return jdbc.query(
                "SELECT dim_name, value_norm FROM dim_values WHERE tenant_id = ? AND dim_name IN ("
                        + placeholders + ") LIMIT ?",
                (rs, i) -> new DimValueRow(rs.getString("dim_name"), rs.getString("value_norm")),
                args.toArray());
    }

    public void deleteByTenantId(String tenantId) {
        // Two separate statements, one per table.
        jdbc.update("DELETE FROM dim_values WHERE tenant_id = ?", tenantId);
        jdbc.update("DELETE FROM dim_value_meta WHERE tenant_id = ?", tenantId);
    }

    private static String escapeLike(String s) {
        // "!" must be escaped first, or the escape characters added for % and _ would be doubled;
        // for example "50%_" becomes "50!%!_".
        return s.replace("!", "!!").replace("%", "!%").replace("_", "!_");
    }

    private static String matchType(int rank) {
        // Any rank other than 0 or 1 maps to CONTAINS.
        return switch (rank) {
            case 0 -> "EXACT";
            case 1 -> "PREFIX";
            default -> "CONTAINS";
        };
    }

    private static DimValueMeta mapMeta(ResultSet rs) throws SQLException {
        // getInt returns 0 for SQL NULL, so wasNull is needed to keep a missing count as null
        // instead of 0.
        int count = rs.getInt("value_count");
        Integer valueCount = rs.wasNull() ? null : count;
        return new DimValueMeta(
                rs.getString("tenant_id"),
                rs.getString("dim_name"),
                rs.getString("status"),
                valueCount,
                rs.getString("cardinality_hint"),
                rs.getLong("loaded_at"),
                rs.getLong("ttl_expires_at"),
                rs.getString("last_error"));
    }
}
