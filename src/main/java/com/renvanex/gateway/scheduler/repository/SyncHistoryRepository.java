/*
 * Records each sync run of a tenant in sync_history and its item changes in sync_history_delta,
 * through JdbcTemplate. A run is inserted as RUNNING and later closed by a finish method, which
 * stores the end time and a duration of now minus startedAt; resetRunningToFailed closes runs
 * still left RUNNING. Delta rows point to a history id, so each delete removes deltas before their
 * parent rows. Reads map rows to SyncHistoryRecord, decoding the stats JSON through
 * ResourceStatsJsonCodec and turning SQL NULLs into null Longs.
 */
package com.renvanex.gateway.scheduler.repository;

import com.renvanex.gateway.scheduler.model.ResourceType;
import com.renvanex.gateway.scheduler.model.SyncChangeType;
import com.renvanex.gateway.scheduler.model.SyncFailureStage;
import com.renvanex.gateway.scheduler.model.SyncHistoryDelta;
import com.renvanex.gateway.scheduler.model.SyncHistoryRecord;
import com.renvanex.gateway.scheduler.model.SyncTrigger;
import com.renvanex.gateway.scheduler.service.ResourceStatsJsonCodec;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

/**
 * sync_history / sync_history_delta 表的数据访问。
 *
 * <p>status 取值：RUNNING / SUCCESS / PARTIAL_SUCCESS / FAILED；时间均为 epoch 毫秒。
 */
@Repository
public class SyncHistoryRepository {

  /**
   * One shared column list, so findByTenant and findById feed mapRecord rows of the same shape.
   */
  private static final String RECORD_COLUMNS =
      "id, tenant_id, trigger_type, status, started_at, finished_at, duration_ms, "
          + "prev_success_id, failure_stage, error_message, resource_stats_json";

  private final JdbcTemplate jdbc;

  public SyncHistoryRepository(JdbcTemplate jdbc) {
    this.jdbc = jdbc;
  }

  /**
   * 单条变更明细（写入 sync_history_delta）。
   *
   * @param type 指标类型或维度数据类型（列 value_type）
   */
  public record DeltaEntry(
      SyncChangeType changeType,
      String name,
      String displayName,
      String type,
      String summary,
      ResourceType resourceType) {}

  /** 所有 RUNNING 记录置为 FAILED（重启中断），返回更新行数。 */
  public int resetRunningToFailed() {
    long now = System.currentTimeMillis();
    // Each row's duration is computed in SQL from its own started_at: a run started at 1000 and
    // reset at 5000 gets duration_ms 4000.
    return jdbc.update(
        "UPDATE sync_history SET status = 'FAILED', error_message = ?, finished_at = ?, "
            + "duration_ms = ? - started_at WHERE status = 'RUNNING'",
        "Interrupted by restart", now, now);
  }

  /** 插入一条 RUNNING 记录，返回生成的 id。 */
  public long insertRunning(String tenantId, SyncTrigger trigger, long startedAt) {
    KeyHolder kh = new GeneratedKeyHolder();
    jdbc.update(con -> {
      // Naming the "id" column asks the driver to return that generated value, which the KeyHolder
      // then exposes.
      PreparedStatement ps = con.prepareStatement(
          "INSERT INTO sync_history (tenant_id, trigger_type, status, started_at) VALUES (?, ?, 'RUNNING', ?)",
          new String[]{"id"});
      ps.setString(1, tenantId);
      ps.setString(2, trigger.name());
      ps.setLong(3, startedAt);
      return ps;
    }, kh);
    // Without a generated key the new run could not be identified later, so the insert is treated
    // as failed.
    Number key = kh.getKey();
    if (key == null) {
      throw new IllegalStateException("no generated key");
    }
    return key.longValue();
  }

  /** 该租户最近一次 SUCCESS / PARTIAL_SUCCESS 的 id；没有则 null。 */
  public Long findLatestSuccessId(String tenantId) {
    // MAX over no matching rows still returns one row holding SQL NULL, so the result is null
    // rather than an exception.
    return jdbc.queryForObject(
        "SELECT MAX(id) FROM sync_history WHERE tenant_id = ? AND status IN ('SUCCESS', 'PARTIAL_SUCCESS')",
        Long.class, tenantId);
  }

  public void finishSuccess(long id, long startedAt, long now, Long prevSuccessId, String statsJson) {
    // Success clears failure_stage and error_message, which removes any values left in those
    // columns.
    jdbc.update(
        "UPDATE sync_history SET status = 'SUCCESS', finished_at = ?, duration_ms = ?, failure_stage = NULL, "
            + "error_message = NULL, prev_success_id = ?, resource_stats_json = ? WHERE id = ?",
        now, now - startedAt, prevSuccessId, statsJson, id);
  }

  public void finishPartialSuccess(long id, long startedAt, long now, Long prevSuccessId,
      SyncFailureStage stage, String message, String statsJson) {
    jdbc.update(
        "UPDATE sync_history SET status = 'PARTIAL_SUCCESS', finished_at = ?, duration_ms = ?, failure_stage = ?, "
            + "error_message = ?, prev_success_id = ?, resource_stats_json = ? WHERE id = ?",
        now, now - startedAt, stageName(stage), message, prevSuccessId, statsJson, id);
  }

  /**
   * Unlike the success methods, this leaves prev_success_id and resource_stats_json unchanged.
   */
  public void finishFailed(long id, long startedAt, long now, SyncFailureStage stage, String errorMessage) {
    jdbc.update(
        "UPDATE sync_history SET status = 'FAILED', finished_at = ?, duration_ms = ?, failure_stage = ?, "
            + "error_message = ? WHERE id = ?",
        now, now - startedAt, stageName(stage), errorMessage, id);
  }

  /** 批量写入变更明细；空列表不做任何事。 */
  public void insertDeltas(long historyId, List<DeltaEntry> entries) {
    if (entries.isEmpty()) return;
    // Each entry becomes one parameter array in the column order of the insert. resourceType and
    // changeType are stored by enum name, so a null in either throws a NullPointerException.
    List<Object[]> args = entries.stream()
        .map(e -> new Object[]{
            historyId, e.resourceType().name(), e.changeType().name(),
            e.name(), e.displayName(), e.type(), e.summary()})
        .toList();
    jdbc.batchUpdate(
        "INSERT INTO sync_history_delta (history_id, resource_type, change_type, name, display_name, "
            + "value_type, summary) VALUES (?, ?, ?, ?, ?, ?, ?)",
        args);
  }

  /** 每个租户只保留最新 keep 条（按 id），更早的记录连同其明细一起删除。 */
  public void trimHistory(String tenantId, int keep) {
    // OFFSET keep-1 picks the keep-th newest id as the cutoff: with ids 10, 8, 5, 3, 1 and keep 3
    // the cutoff is 5, so ids 3 and 1 are deleted.
    List<Long> cut = jdbc.queryForList(
        "SELECT id FROM sync_history WHERE tenant_id = ? ORDER BY id DESC LIMIT 1 OFFSET ?",
        Long.class, tenantId, keep - 1);
    // Fewer than keep rows: nothing to trim.
    if (cut.isEmpty()) return;
    long cutoffId = cut.get(0);
    // Deltas go first because they refer to history ids that the next statement removes.
    jdbc.update(
        "DELETE FROM sync_history_delta WHERE history_id IN "
            + "(SELECT id FROM sync_history WHERE tenant_id = ? AND id < ?)",
        tenantId, cutoffId);
    jdbc.update("DELETE FROM sync_history WHERE tenant_id = ? AND id < ?", tenantId, cutoffId);
  }

  /** 最新在前。 */
  public List<SyncHistoryRecord> findByTenant(String tenantId, int limit) {
    // Sorting by id in descending order puts the highest ids first.
    return jdbc.query(
        "SELECT " + RECORD_COLUMNS + " FROM sync_history WHERE tenant_id = ? ORDER BY id DESC LIMIT ?",
        (rs, i) -> mapRecord(rs), tenantId, limit);
  }

  /** 不存在返回 null。 */
  public SyncHistoryRecord findById(long id) {
    List<SyncHistoryRecord> rows = jdbc.query(
        "SELECT " + RECORD_COLUMNS + " FROM sync_history WHERE id = ?",
        (rs, i) -> mapRecord(rs), id);
    // query is used instead of queryForObject, so a missing id gives null rather than an
    // exception.
    return rows.isEmpty() ? null : rows.get(0);
  }

  public List<SyncHistoryDelta> findDeltas(long historyId) {
    return jdbc.query(
        "SELECT id, history_id, resource_type, change_type, name, display_name, value_type, summary "
            + "FROM sync_history_delta WHERE history_id = ? ORDER BY id",
        (rs, i) -> new SyncHistoryDelta(
            rs.getLong("id"),
            rs.getLong("history_id"),
            rs.getString("resource_type"),
            rs.getString("change_type"),
            rs.getString("name"),
            rs.getString("display_name"),
            rs.getString("value_type"),
            rs.getString("summary")),
        historyId);
  }

  /** 先删该租户记录的明细，再删记录本身。 */
  public void deleteByTenantId(String tenantId) {
    // Same order as trimHistory: the tenant's deltas go before its history rows.
    jdbc.update(
        "DELETE FROM sync_history_delta WHERE history_id IN (SELECT id FROM sync_history WHERE tenant_id = ?)",
        tenantId);
    jdbc.update("DELETE FROM sync_history WHERE tenant_id = ?", tenantId);
  }

  private static String stageName(SyncFailureStage stage) {
    return stage == null ? null : stage.name();
  }

  private static SyncHistoryRecord mapRecord(ResultSet rs) throws SQLException {
    return new SyncHistoryRecord(
        rs.getLong("id"),
        rs.getString("tenant_id"),
        rs.getString("trigger_type"),
        rs.getString("status"),
        rs.getLong("started_at"),
        getLongOrNull(rs, "finished_at"),
        getLongOrNull(rs, "duration_ms"),
        getLongOrNull(rs, "prev_success_id"),
        rs.getString("failure_stage"),
        rs.getString("error_message"),
        ResourceStatsJsonCodec.decode(rs.getString("resource_stats_json")));
  }

  private static Long getLongOrNull(ResultSet rs, String column) throws SQLException {
    // getLong returns 0 for SQL NULL, so wasNull is what tells a stored 0 apart from a missing
    // value.
    long v = rs.getLong(column);
    return rs.wasNull() ? null : v;
  }
}
