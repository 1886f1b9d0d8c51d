/*
 * Stores data themes and their metric, dimension and dataset member rows through JdbcTemplate,
 * picking the UPSERT dialect once at construction from whether the data source is H2. Base-row
 * writes stamp updated_at with the current millisecond clock. The add methods upsert member rows
 * via batchMerge, the remove methods delete them via batchDelete and sum the row counts, and the
 * replace methods clear and re-insert under @Transactional. Deletes always clear member rows
 * before theme rows. loadAll reads the theme table and each member table once and groups members
 * by theme id into a BootstrapSnapshot for rebuilding an in-memory index.
 */
package com.renvanex.gateway.theme.repository;

import com.renvanex.gateway.config.DbVendor;
import com.renvanex.gateway.theme.model.DataTheme;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * 数据主题持久层（PostgreSQL / H2 兼容）。
 * <p>
 * 涉及的表：
 * <ul>
 *   <li>{@code data_themes(id, tenant_id, name, description, created_at, updated_at, selection_spec)}</li>
 *   <li>{@code data_theme_metrics(theme_id, metric_name, added_at)}</li>
 *   <li>{@code data_theme_dimensions(theme_id, dim_name, added_at)}</li>
 *   <li>{@code data_theme_datasets(theme_id, dataset_name, added_at)}</li>
 * </ul>
 * <p>
 * 成员写入为 UPSERT，重复插入只会更新 added_at；UPSERT 语法按 {@link DbVendor} 在 H2 的 MERGE
 * 与 PG 的 ON CONFLICT 之间切换。
 */
@Repository
public class DataThemeRepository {

    private final JdbcTemplate jdbc;
    /**
     * Fixed for the bean's lifetime; batchMerge reads it to choose between H2 MERGE ... KEY and
     * PostgreSQL INSERT ... ON CONFLICT.
     */
    private final boolean h2;

    public DataThemeRepository(JdbcTemplate jdbc, DataSource dataSource) {
        this.jdbc = jdbc;
        this.h2 = DbVendor.isH2(dataSource);
    }

    // ---------------------------------------------------------------- 基础信息

    /** 插入新主题并返回自增 id。{@code description} 可为空。 */
    public long insert(String tenantId, String name, String description) {
        // One timestamp feeds both created_at and updated_at, so a freshly inserted theme has
        // equal values in the two columns.
        long now = System.currentTimeMillis();
        KeyHolder kh = new GeneratedKeyHolder();
        // Naming the "id" column asks the driver to return only that generated column, so the
        // KeyHolder holds a single key and getKey can read it.
        jdbc.update(con -> {
            // 按列名 "id" 取回生成的主键
            PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO data_themes(tenant_id,name,description,created_at,updated_at) VALUES(?,?,?,?,?)",
                    new String[]{"id"});
            ps.setString(1, tenantId);
            ps.setString(2, name);
            ps.setString(3, description);
            ps.setLong(4, now);
            ps.setLong(5, now);
            return ps;
        }, kh);
        // getKey gives null when the driver returned no key; that case is turned into an
        // IllegalStateException instead of an unboxing failure.
        Number key = kh.getKey();
        if (key == null) {
            throw new IllegalStateException("no generated key");
        }
        return key.longValue();
    }

    /** 更新主题名 / 描述（不动成员集合）。 */
    public void updateBasic(long id, String name, String description) {
        // The affected row count is ignored, so an unknown id changes nothing and raises no error.
        jdbc.update("UPDATE data_themes SET name=?, description=?, updated_at=? WHERE id=?",
                name, description, System.currentTimeMillis(), id);
    }

    /**
     * 写入主题"选择意图 JSON"（{@code selection_spec} 列）。
     * <p>
     * 只动该列和 updated_at，不动 name / description / 三张成员表。
     */
    public void updateSelectionSpec(long id, String selectionSpecJson) {
        jdbc.update("UPDATE data_themes SET selection_spec=?, updated_at=? WHERE id=?",
                selectionSpecJson, System.currentTimeMillis(), id);
    }

    /** 按 id 取基础行；不存在返回 null。 */
    public DataTheme findById(long id) {
        // id is the primary key, so the list has zero or one row; an empty list becomes null.
        var rows = jdbc.query(
                "SELECT id,tenant_id,name,description,created_at,updated_at,selection_spec "
                        + "FROM data_themes WHERE id=?",
                (rs, i) -> mapTheme(rs), id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** 列出某租户的全部主题（按更新时间倒序）。 */
    public List<DataTheme> findByTenant(String tenantId) {
        return jdbc.query(
                "SELECT id,tenant_id,name,description,created_at,updated_at,selection_spec "
                        + "FROM data_themes WHERE tenant_id=? ORDER BY updated_at DESC",
                (rs, i) -> mapTheme(rs), tenantId);
    }

    /**
     * 删除主题：先清三张成员表，再删主行。
     */
    public void deleteTheme(long id) {
        // Member rows are removed by theme_id first and the theme row last, the same order
        // deleteAllForTenant uses.
        jdbc.update("DELETE FROM data_theme_metrics WHERE theme_id=?", id);
        jdbc.update("DELETE FROM data_theme_dimensions WHERE theme_id=?", id);
        jdbc.update("DELETE FROM data_theme_datasets WHERE theme_id=?", id);
        jdbc.update("DELETE FROM data_themes WHERE id=?", id);
    }

    /**
     * 删除某租户下所有主题及其三类成员行：先删三张成员表，再删主表。
     *
     * @return 删除的主题行数（不含成员行）
     */
    public int deleteAllForTenant(String tenantId) {
        // Each member delete finds the tenant's theme ids through a subquery on data_themes, so
        // these must run while the theme rows still exist; deleting data_themes first would leave
        // the member rows unmatched and behind.
        jdbc.update("DELETE FROM data_theme_metrics WHERE theme_id IN (SELECT id FROM data_themes WHERE tenant_id=?)",
                tenantId);
        jdbc.update("DELETE FROM data_theme_dimensions WHERE theme_id IN (SELECT id FROM data_themes WHERE tenant_id=?)",
                tenantId);
        jdbc.update("DELETE FROM data_theme_datasets WHERE theme_id IN (SELECT id FROM data_themes WHERE tenant_id=?)",
                tenantId);
        // Only this count is returned; member rows removed above are not included.
        return jdbc.update("DELETE FROM data_themes WHERE tenant_id=?", tenantId);
    }

    // ---------------------------------------------------------------- 指标成员

    public void addMetrics(long themeId, List<String> names) {
        // Merge semantics: existing members stay, a repeated name only refreshes added_at, and
        // null or blank names are skipped.
        batchMerge("data_theme_metrics", "metric_name", themeId, names);
    }

    /**
     * 把主题的指标成员<b>先全删再全插</b>为给定集合。
     * <p>
     * 与 {@link #addMetrics(long, List)} 的"merge 语义"区分；删和插在同一事务内完成。
     */
    @Transactional
    public void replaceMetrics(long themeId, Collection<String> names) {
        jdbc.update("DELETE FROM data_theme_metrics WHERE theme_id=?", themeId);
        // The collection is copied into a list because batchMerge takes a List; an empty
        // collection leaves the theme with no metrics, since the delete has already run.
        batchMerge("data_theme_metrics", "metric_name", themeId, new ArrayList<>(names));
    }

    /**
     * 批量删除指定 metric，返回删除的总行数（见 {@link #batchDelete}）。
     */
    public int removeMetrics(long themeId, List<String> names) {
        // Names the theme does not hold add 0 to the result; null entries are skipped.
        return batchDelete("data_theme_metrics", "metric_name", themeId, names);
    }

    /** 列出某主题下的指标成员（按名称字典序）。 */
    public List<String> findMetricNames(long themeId) {
        // A theme with no metric rows yields an empty list, not null.
        return jdbc.queryForList(
                "SELECT metric_name FROM data_theme_metrics WHERE theme_id=? ORDER BY metric_name",
                String.class, themeId);
    }

    // ---------------------------------------------------------------- 维度成员

    public void addDimensions(long themeId, List<String> names) {
        batchMerge("data_theme_dimensions", "dim_name", themeId, names);
    }

    /**
     * 把主题维度成员先清空再落为新集合（语义见 {@link #replaceMetrics}）。
     */
    @Transactional
    public void replaceDimensions(long themeId, Collection<String> names) {
        // Same clear-then-insert order as replaceMetrics; an empty collection leaves no dimension
        // members.
        jdbc.update("DELETE FROM data_theme_dimensions WHERE theme_id=?", themeId);
        batchMerge("data_theme_dimensions", "dim_name", themeId, new ArrayList<>(names));
    }

    /**
     * 批量删除指定 dim，返回删除的总行数（见 {@link #batchDelete}）。
     */
    public int removeDimensions(long themeId, List<String> names) {
        return batchDelete("data_theme_dimensions", "dim_name", themeId, names);
    }

    /** 增量添加物理 dataset 名（{@code ds::table}） */
    public void addDatasets(long themeId, List<String> names) {
        // Upserts like addMetrics; repeated dataset names refresh added_at only.
        batchMerge("data_theme_datasets", "dataset_name", themeId, names);
    }

    /**
     * 批量删除指定 dataset，返回删除的总行数（见 {@link #batchDelete}）。
     */
    public int removeDatasets(long themeId, List<String> names) {
        return batchDelete("data_theme_datasets", "dataset_name", themeId, names);
    }

    /** 列出某主题下的数据集成员（按名称字典序）。 */
    public List<String> findDatasetNames(long themeId) {
        // An unknown theme id simply yields an empty list.
        return jdbc.queryForList(
                "SELECT dataset_name FROM data_theme_datasets WHERE theme_id=? ORDER BY dataset_name",
                String.class, themeId);
    }

    // ---------------------------------------------------------------- 内部

    /**
     * 批量 Upsert"主题 → 成员"多对多表。
     * <p>
     * 采用 {@link JdbcTemplate#batchUpdate(String, List)} 单次批量写入；null / 空白值在 Java 侧跳过。
     */
    private void batchMerge(String table, String keyCol, long themeId, List<String> values) {
        // Null or empty input returns before any timestamp or SQL work.
        if (values == null || values.isEmpty()) {
            return;
        }
        // Every row in one call shares this added_at value.
        long now = System.currentTimeMillis();
        List<Object[]> batch = new ArrayList<>(values.size());
        for (String v : values) {
            // Example: ["m1", " ", null] becomes a batch of one row for "m1"; batchDelete skips
            // only null, so a blank name can be removed but never added.
            if (v == null || v.isBlank()) {
                continue;
            }
            batch.add(new Object[]{themeId, v, now});
        }
        if (batch.isEmpty()) {
            return;
        }
        // PostgreSQL's ON CONFLICT (theme_id, keyCol) needs a unique index on exactly those
        // columns; on a hit only added_at changes.
        String sql = h2
                ? "MERGE INTO " + table + "(theme_id, " + keyCol + ", added_at) KEY(theme_id, " + keyCol + ") VALUES(?,?,?)"
                : "INSERT INTO " + table + "(theme_id, " + keyCol + ", added_at) VALUES(?,?,?) "
                + "ON CONFLICT (theme_id, " + keyCol + ") DO UPDATE SET added_at = EXCLUDED.added_at";
        jdbc.batchUpdate(sql, batch);
    }

    /**
     * 一条 SQL 批量删除，返回累加的受影响行数。
     * <p>
     * 只累加正的计数；驱动返回的负值（如 {@code Statement.SUCCESS_NO_INFO}）被忽略。
     */
    private int batchDelete(String table, String keyCol, long themeId, List<String> values) {
        // Empty input returns 0 without touching the database.
        if (values == null || values.isEmpty()) {
            return 0;
        }
        List<Object[]> batch = new ArrayList<>(values.size());
        for (String v : values) {
            if (v == null) {
                continue;
            }
            batch.add(new Object[]{themeId, v});
        }
        if (batch.isEmpty()) {
            return 0;
        }
        // One DELETE per name is sent as a JDBC batch; each array slot holds the rows removed for
        // that name.
        int[] counts = jdbc.batchUpdate(
                "DELETE FROM " + table + " WHERE theme_id=? AND " + keyCol + "=?",
                batch);
        // Example: counts [1, 0, -2] give a total of 1, since the -2 carries no row count.
        int total = 0;
        for (int c : counts) {
            if (c > 0) {
                total += c;
            }
        }
        return total;
    }

    /** 列出某主题下的维度成员（按名称字典序）。 */
    public List<String> findDimNames(long themeId) {
        // Lexical order from ORDER BY dim_name, matching findMetricNames and findDatasetNames.
        return jdbc.queryForList(
                "SELECT dim_name FROM data_theme_dimensions WHERE theme_id=? ORDER BY dim_name",
                String.class, themeId);
    }

    // ---------------------------------------------------------------- 全量加载

    /**
     * 一次性拉取所有主题 + 三类成员的快照，用于重建内存索引。
     *
     * @return 全量快照，从不返回 null
     */
    public BootstrapSnapshot loadAll() {
        // No tenant filter: every theme of every tenant is loaded.
        List<DataTheme> themes = jdbc.query(
                "SELECT id,tenant_id,name,description,created_at,updated_at,selection_spec FROM data_themes",
                (rs, i) -> mapTheme(rs));

        // 主题 → 指标名（一次扫表；按 theme_id 分组）
        Map<Long, Set<String>> metrics = new HashMap<>();
        // The RowCallbackHandler cast selects the overload that handles each row without
        // collecting a list; a theme with no metric rows gets no map entry, so readers must treat
        // a missing key as an empty set.
        jdbc.query("SELECT theme_id, metric_name FROM data_theme_metrics",
                (RowCallbackHandler) rs -> metrics
                        .computeIfAbsent(rs.getLong(1), k -> new HashSet<>())
                        .add(rs.getString(2)));

        // Grouped the same way as metrics; duplicate rows for a theme collapse in the HashSet.
        Map<Long, Set<String>> dims = new HashMap<>();
        jdbc.query("SELECT theme_id, dim_name FROM data_theme_dimensions",
                (RowCallbackHandler) rs -> dims
                        .computeIfAbsent(rs.getLong(1), k -> new HashSet<>())
                        .add(rs.getString(2)));

        Map<Long, Set<String>> datasets = new HashMap<>();
        jdbc.query("SELECT theme_id, dataset_name FROM data_theme_datasets",
                (RowCallbackHandler) rs -> datasets
                        .computeIfAbsent(rs.getLong(1), k -> new HashSet<>())
                        .add(rs.getString(2)));

        // The three maps are plain HashMaps keyed by theme id, filled from separate queries
        // against the same tables as the themes list.
        return new BootstrapSnapshot(themes, metrics, dims, datasets);
    }

    /**
     * 列出某租户下 selection_spec 非空的主题（按更新时间倒序）。
     *
     * @param tenantId 租户 ID
     * @return 有 selection_spec 的主题行；selection_spec 为 NULL 的行被排除
     */
    public List<DataTheme> findByTenantWithSelectionSpec(String tenantId) {
        // Unlike findByTenant, rows whose selection_spec is NULL are filtered out in SQL.
        return jdbc.query(
                "SELECT id,tenant_id,name,description,created_at,updated_at,selection_spec "
                        + "FROM data_themes WHERE tenant_id=? AND selection_spec IS NOT NULL "
                        + "ORDER BY updated_at DESC",
                (rs, rowNum) -> mapTheme(rs), tenantId);
    }

    /**
     * Columns are read by name, so the SELECT column order need not match; getLong returns 0 if a
     * timestamp column is SQL NULL.
     */
    private DataTheme mapTheme(ResultSet rs) throws SQLException {
        // selection_spec 可能为 NULL；这里只返回原始 JSON 串，不做反序列化。
        return new DataTheme(
                rs.getLong("id"),
                rs.getString("tenant_id"),
                rs.getString("name"),
                rs.getString("description"),
                rs.getLong("created_at"),
                rs.getLong("updated_at"),
                rs.getString("selection_spec"));
    }

    /**
     * {@link #loadAll()} 的全量快照容器。
     * <p>
     * {@code themes} 是基础行（无成员列表）；三个 Map 都是按 themeId 索引的成员集合。
     *
     * @param themes              主题基础行
     * @param metricNamesByTheme  主题 → 指标名集合
     * @param dimNamesByTheme     主题 → 维度名集合
     * @param datasetNamesByTheme 主题 → 数据集名集合
     */
    public record BootstrapSnapshot(
            List<DataTheme> themes,
            Map<Long, Set<String>> metricNamesByTheme,
            Map<Long, Set<String>> dimNamesByTheme,
            Map<Long, Set<String>> datasetNamesByTheme) {
    }
}
