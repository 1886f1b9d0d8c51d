/*
 * Reads and upserts per-source call counters in can_auth_usage through JdbcTemplate. findAll
 * returns every row ordered by a whitelisted column. recordUse performs an update-then-insert
 * upsert keyed by auth type, tenant and auth value, and falls back to a second update when a
 * parallel insert wins the race. The class keeps no state besides the template.
 */
package com.renvanex.gateway.auth.repository;

import com.renvanex.gateway.auth.model.CanAuthUsageRecord;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * can_auth_usage 表的数据访问：按 (auth_type, tenant_id, auth_value) 记录 CAN 鉴权来源的调用次数。
 */
@Repository
public class CanAuthUsageRepository {

    private static final Logger log = LoggerFactory.getLogger(CanAuthUsageRepository.class);

    /** 排序字段白名单：请求参数 → 列名。只有这里的列名会拼进 SQL。 */
    private static final Map<String, String> SORT_COLUMNS = Map.of(
            "lastUsedAt", "last_used_at",
            "firstSeenAt", "first_seen_at",
            "callCount", "call_count",
            "name", "name",
            "tenantId", "tenant_id",
            "authType", "auth_type");

    /**
     * getLong yields 0 for a SQL NULL, so a null count or timestamp reads as 0 here.
     */
    private static final RowMapper<CanAuthUsageRecord> ROW_MAPPER = (rs, n) -> new CanAuthUsageRecord(
            rs.getString("auth_type"),
            rs.getString("tenant_id"),
            rs.getString("auth_value"),
            rs.getString("name"),
            rs.getLong("call_count"),
            rs.getLong("last_used_at"),
            rs.getLong("first_seen_at"));

    private final JdbcTemplate jdbc;

    public CanAuthUsageRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * 读取全部行。
     *
     * @param sortBy    排序字段（可空）；不在白名单内按 lastUsedAt
     * @param sortOrder "asc"（忽略大小写）升序，其余降序
     */
    public List<CanAuthUsageRecord> findAll(String sortBy, String sortOrder) {
        // The null check matters because a Map.of map throws NullPointerException on a null key.
        // Example: sortBy "callCount" with sortOrder "ASC" gives ORDER BY call_count ASC; sortBy
        // "bogus" with sortOrder null gives ORDER BY last_used_at DESC.
        String column = sortBy == null ? "last_used_at" : SORT_COLUMNS.getOrDefault(sortBy, "last_used_at");
        String direction = "asc".equalsIgnoreCase(sortOrder) ? "ASC" : "DESC";
        return jdbc.query("SELECT auth_type, tenant_id, auth_value, name, call_count, last_used_at, first_seen_at "
                + "FROM can_auth_usage ORDER BY " + column + " " + direction, ROW_MAPPER);
    }

    /**
     * 记一次使用：先 UPDATE（call_count + 1，last_used_at = now，name 非空时一并更新），
     * 0 行再 INSERT；INSERT 撞主键说明并发写者已插入，改为重试 UPDATE。
     */
    public void recordUse(String authType, String tenantId, String authValue, String name, long now) {
        // A positive count means the row existed and has already been bumped, so no insert is
        // tried.
        if (update(authType, tenantId, authValue, name, now) > 0) return;
        try {
            jdbc.update("""
                    INSERT INTO can_auth_usage (auth_type, tenant_id, auth_value, name, \
                      call_count, last_used_at, first_seen_at) \
                    VALUES (?, ?, ?, ?, 1, ?, ?)""",
                    authType, tenantId, authValue, name, now, now);
        } catch (DuplicateKeyException dup) {
            log.debug("Concurrent INSERT conflict on can_auth_usage ({}, {}); retry as UPDATE", authType, tenantId);
            // By now the other writer's row exists, so this bump counts the current call; its row
            // count is not checked.
            update(authType, tenantId, authValue, name, now);
        }
    }

    private int update(String authType, String tenantId, String authValue, String name, long now) {
        // A null name, which recordUidUsage always passes, leaves the stored name untouched
        // instead of blanking it.
        if (name != null) {
            return jdbc.update("""
                    UPDATE can_auth_usage SET call_count = call_count + 1, last_used_at = ?, name = ? \
                    WHERE auth_type = ? AND tenant_id = ? AND auth_value = ?""",
                    now, name, authType, tenantId, authValue);
        }
        return jdbc.update("""
                UPDATE can_auth_usage SET call_count = call_count + 1, last_used_at = ? \
                WHERE auth_type = ? AND tenant_id = ? AND auth_value = ?""",
                now, authType, tenantId, authValue);
    }
}
