/*
 * Reads, writes, deletes and counts rows of the tenant_synonyms table through JdbcTemplate, with
 * most statements scoped by tenant_id and target_type. The two upsert entry points differ only in
 * the source value they pass to portableUpsert. That method also matches rows on source, so MANUAL
 * and LLM_GENERATED rows with the same target_name are kept as separate rows. deleteOrphans builds
 * on findByTenantAndType and deleteById and removes rows one at a time.
 */
package com.renvanex.gateway.synonym.repository;

import com.renvanex.gateway.shared.exception.GatewayInternalException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * tenant_synonyms 表的数据访问（多租户隔离）。
 *
 * <p>{@link #portableUpsert} 实现可移植 upsert 语义（不依赖 ON CONFLICT / ON DUPLICATE KEY）；
 * 匹配条件包含 source，因此 LLM_GENERATED 写入不会覆盖 MANUAL 行。
 */
@Repository
public class SynonymRepository {

    private static final Logger log = LoggerFactory.getLogger(SynonymRepository.class);

    private final JdbcTemplate jdbc;
    private final TransactionTemplate txTemplate;

    public SynonymRepository(JdbcTemplate jdbc,
                              PlatformTransactionManager txm) {
        this.jdbc = jdbc;
        // With REQUIRED propagation, portableUpsert joins a transaction the caller already has, or
        // else starts its own; its savepoints live inside whichever transaction that is.
        this.txTemplate = new TransactionTemplate(txm);
        this.txTemplate.setPropagationBehavior(
                org.springframework.transaction.TransactionDefinition.PROPAGATION_REQUIRED);
    }

    // ─── DTO ────────────────────────────────────────────────────────

    /**
     * 单条同义词写入参数。
     *
     * @param targetName 英文短名（如 mall_id / pt / pyltv）
     * @param targetDisplayName 原文字段名（如 "商城ID" / "支付时间"；允许 null）
     * @param groupText 分号分隔的同义词串（如 "商城ID;mall_id"）
     */
    public record SynonymRecord(String targetName, String targetDisplayName, String groupText) {}

    /** 读取行（含主键 id）。 */
    public record SynonymRow(long id, String tenantId, String targetType,
                              String targetName, String targetDisplayName, String groupText,
                              String source, long createdAt, long updatedAt) {}

    /** 按 id 修订写入参数（id + 新 groupText）。 */
    public record UpdateRow(long id, String groupText) {}

    // ─── 读 ─────────────────────────────────────────────────────────

    private static final RowMapper<SynonymRow> ROW_MAPPER = (rs, n) -> new SynonymRow(
            rs.getLong("id"),
            rs.getString("tenant_id"),
            rs.getString("target_type"),
            rs.getString("target_name"),
            rs.getString("target_display_name"),
            rs.getString("group_text"),
            rs.getString("source"),
            rs.getLong("created_at"),
            rs.getLong("updated_at")
    );

    /**
     * 按 (tenantId, targetType) 读取全部同义词行（含 id）。
     *
     * <p>排序：按 target_name 升序，同名时 MANUAL 优先，再按 id 升序。
     */
    public List<SynonymRow> findByTenantAndType(String tenantId, String targetType) {
        // Within one target_name, a MANUAL row comes before other sources, so a caller taking the
        // first row per name gets the manual one when it exists.
        return jdbc.query("""
                SELECT id, tenant_id, target_type, target_name, target_display_name, \
                       group_text, source, created_at, updated_at FROM tenant_synonyms \
                WHERE tenant_id = ? AND target_type = ? \
                ORDER BY target_name ASC, \
                         CASE WHEN source = 'MANUAL' THEN 0 ELSE 1 END ASC, \
                         id ASC""",
                ROW_MAPPER, tenantId, targetType);
    }

    /** 读取所有同义词（全量），按 id 排序。 */
    public List<SynonymRow> findAll() {
        return jdbc.query("""
                SELECT id, tenant_id, target_type, target_name, target_display_name, \
                       group_text, source, created_at, updated_at FROM tenant_synonyms \
                ORDER BY id""",
                ROW_MAPPER);
    }

    // ─── 写 ─────────────────────────────────────────────────────────

    /** MANUAL 写入。 */
    public void batchUpsertManual(String tenantId, String targetType, List<SynonymRecord> records) {
        portableUpsert(tenantId, targetType, records, "MANUAL");
    }

    /** LLM_GENERATED 写入。 */
    public void batchUpsertLlmGenerated(String tenantId, String targetType, List<SynonymRecord> records) {
        portableUpsert(tenantId, targetType, records, "LLM_GENERATED");
    }

    /**
     * 可移植 upsert：先 {@code UPDATE}，0 行受影响再 {@code INSERT}。
     *
     * <p>在 {@link TransactionTemplate}（PROPAGATION_REQUIRED）内执行；每条 INSERT 包在 savepoint 中，
     * 并发插入导致唯一约束冲突时回滚到 savepoint 并改为 UPDATE。
     */
    private void portableUpsert(String tenantId, String targetType,
                                List<SynonymRecord> records, String source) {
        // Empty input returns before a transaction is opened.
        if (records.isEmpty()) return;
        // 同一 targetName 重复时保留最后一条
        var deduped = new LinkedHashMap<String, SynonymRecord>();
        for (SynonymRecord r : records) {
            // put overwrites the value but keeps the key's first position. For example, records
            // a1, b, a2 become [a2, b], with a2 in a's original slot.
            deduped.put(r.targetName(), r);
        }
        var list = new ArrayList<>(deduped.values());

        txTemplate.executeWithoutResult(status -> {
            // One timestamp for every row in this call, used for both created_at and updated_at.
            long now = System.currentTimeMillis();
            // 阶段 1：批量 UPDATE，结果数组用于判断哪些记录尚不存在
            List<Object[]> updateArgs = list.stream()
                    .map(r -> new Object[]{
                            r.groupText(), r.targetDisplayName(), now,
                            tenantId, targetType, r.targetName(), source})
                    .toList();

            // The result array is aligned with list, so updateResults[i] is the row count for
            // list.get(i). A JDBC driver may report Statement.SUCCESS_NO_INFO (-2) instead of a
            // count; that value is non-zero, so the record skips the INSERT.
            int[] updateResults = jdbc.batchUpdate("""
                    UPDATE tenant_synonyms \
                    SET group_text = ?, target_display_name = ?, updated_at = ? \
                    WHERE tenant_id = ? AND target_type = ? AND target_name = ? AND source = ?""",
                    updateArgs);

            // 阶段 2：UPDATE 0 行的记录逐条 INSERT；唯一约束冲突说明有并发写者已插入，回滚到 savepoint 后重试 UPDATE
            for (int i = 0; i < list.size(); i++) {
                if (updateResults[i] != 0) continue;
                SynonymRecord r = list.get(i);
                // The savepoint lets a failed INSERT be undone without losing the phase-1 updates
                // or earlier inserts; releasing it after success discards it.
                Object sp = status.createSavepoint();
                try {
                    jdbc.update("""
                            INSERT INTO tenant_synonyms (tenant_id, target_type, target_name, \
                              target_display_name, group_text, source, created_at, updated_at) \
                            VALUES (?, ?, ?, ?, ?, ?, ?, ?)""",
                            tenantId, targetType, r.targetName(), r.targetDisplayName(),
                            r.groupText(), source, now, now);
                    status.releaseSavepoint(sp);
                } catch (DataIntegrityViolationException dup) {
                    // The savepoint must be rolled back before the retry UPDATE. Some databases,
                    // such as PostgreSQL, reject further statements in a transaction after a
                    // failed one.
                    status.rollbackToSavepoint(sp);
                    log.warn("Concurrent INSERT conflict on tenant_synonyms ({}, {}, {}, {}); retry as UPDATE",
                            tenantId, targetType, r.targetName(), source);
                    int updated = jdbc.update("""
                            UPDATE tenant_synonyms \
                            SET group_text = ?, target_display_name = ?, updated_at = ? \
                            WHERE tenant_id = ? AND target_type = ? AND target_name = ? AND source = ?""",
                            r.groupText(), r.targetDisplayName(), System.currentTimeMillis(),
                            tenantId, targetType, r.targetName(), source);
                    // The exception leaves the callback, and TransactionTemplate rolls back the
                    // whole transaction, including every earlier update and insert from this call.
                    if (updated == 0) {
                        throw new GatewayInternalException(
                                "Concurrent upsert retry failed: row vanished after INSERT conflict for ("
                                        + tenantId + ", " + targetType + ", " + r.targetName()
                                        + ", " + source + ")");
                    }
                }
            }
        });
    }

    /**
     * 按 id 锚点 batch UPDATE group_text。
     *
     * <p>不走 INSERT 回退 —— id 必须命中既有行；WHERE 同时限定 (tenant_id, target_type)。
     *
     * @return 每条 row 的 affected count（与 input 对齐，0 表示未命中）
     */
    public int[] batchUpdate(String tenantId, String targetType, List<UpdateRow> updates) {
        // Empty input returns an empty array without touching the database.
        if (updates.isEmpty()) return new int[0];
        long now = System.currentTimeMillis();
        // Entries follow input order; an id that belongs to another tenant or type matches nothing
        // and yields 0.
        return jdbc.batchUpdate("""
                UPDATE tenant_synonyms \
                SET group_text = ?, updated_at = ? \
                WHERE tenant_id = ? AND target_type = ? AND id = ?""",
                updates.stream()
                        .map(u -> new Object[]{u.groupText(), now, tenantId, targetType, u.id()})
                        .toList());
    }

    // ─── 删 ─────────────────────────────────────────────────────────

    public void deleteById(long id) {
        // Matches on id alone, with no tenant or type condition.
        jdbc.update("DELETE FROM tenant_synonyms WHERE id = ?", id);
    }

    /**
     * 按 id 批量删除。
     *
     * <p>WHERE 限 (tenant_id, target_type) 作为 tenant 边界——即使传入跨租户 id 也无法删除。
     *
     * @return 实际删除行数（可能 &lt; ids.size()，若部分 id 不属于该 (tenant, type)）
     */
    public int deleteByIds(String tenantId, String targetType, List<Long> ids) {
        if (ids.isEmpty()) return 0;
        // For example, three ids give "?,?,?" and args [tenantId, targetType, id1, id2, id3],
        // matching the placeholder order in the SQL.
        String inClause = String.join(",", Collections.nCopies(ids.size(), "?"));
        Object[] args = new Object[ids.size() + 2];
        args[0] = tenantId;
        args[1] = targetType;
        for (int i = 0; i < ids.size(); i++) args[i + 2] = ids.get(i);
        return jdbc.update(
                "DELETE FROM tenant_synonyms WHERE tenant_id = ? AND target_type = ? AND id IN ("
                        + inClause + ")",
                args);
    }

    public void deleteByTenantId(String tenantId) {
        // Removes the tenant's rows of every target type and source.
        jdbc.update("DELETE FROM tenant_synonyms WHERE tenant_id = ?", tenantId);
    }

    /**
     * 删除 {@code (tenantId, targetType)} 下 {@code target_name} 不在 {@code validTargetNames} 中的孤儿同义词行。
     *
     * <p>{@code validTargetNames} 为空时直接返回 0（保守跳过）。
     *
     * @return 删除行数
     */
    public int deleteOrphans(String tenantId, String targetType, Set<String> validTargetNames) {
        // An empty set returns 0 rather than treating every row of the tenant and type as an
        // orphan.
        if (validTargetNames.isEmpty()) return 0;
        // 先在内存中过滤出孤儿行 id（避免 NOT IN + 大量占位符），再逐条 deleteById
        List<SynonymRow> rows = findByTenantAndType(tenantId, targetType);
        // Rows with a null or blank target_name are never orphans. The filter ignores source, so
        // MANUAL rows can be deleted too.
        List<Long> orphanIds = rows.stream()
                .filter(r -> r.targetName() != null && !r.targetName().isBlank())
                .filter(r -> !validTargetNames.contains(r.targetName()))
                .map(SynonymRow::id)
                .toList();
        if (orphanIds.isEmpty()) return 0;
        // Issues one DELETE per id. The return value is the number of orphan ids found, not the
        // row counts reported by the database.
        for (Long id : orphanIds) {
            deleteById(id);
        }
        return orphanIds.size();
    }

    // ─── 聚合 ───────────────────────────────────────────────────────

    public int countByTenantAndType(String tenantId, String targetType) {
        Integer c = jdbc.queryForObject(
                "SELECT COUNT(*) FROM tenant_synonyms WHERE tenant_id = ? AND target_type = ?",
                Integer.class, tenantId, targetType);
        // queryForObject can return null for a wrapper type; a null result is reported as 0.
        return c != null ? c : 0;
    }

    /**
     * 分组计数：返回 tenant → type → 同义词条数。
     *
     * <p>无记录的 (tenant, type) 不出现在结果中。
     */
    public Map<String, Map<String, Integer>> countGroupByTenantAndType() {
        Map<String, Map<String, Integer>> result = new HashMap<>();
        jdbc.query(
                "SELECT tenant_id, target_type, COUNT(*) AS cnt FROM tenant_synonyms "
                        + "GROUP BY tenant_id, target_type",
                (RowCallbackHandler) rs -> {
                    // Each result row adds one (type, count) entry under its tenant; the inner map
                    // is created the first time that tenant appears.
                    result.computeIfAbsent(rs.getString("tenant_id"), k -> new HashMap<>())
                            .put(rs.getString("target_type"), rs.getInt("cnt"));
                });
        return result;
    }

    public int count() {
        // Counts rows across all tenants and types.
        Integer c = jdbc.queryForObject("SELECT COUNT(*) FROM tenant_synonyms", Integer.class);
        return c != null ? c : 0;
    }

}
