/*
 * Records the lifecycle of one tenant's sync run in sync_history. begin inserts a RUNNING row and
 * returns a handle, and the row is then closed by recordSuccess or recordFailed with that handle.
 * recordSuccess diffs old and new metrics and dimensions through DeltaComputer and stores
 * per-resource counts as JSON through ResourceStatsJsonCodec. It then writes the per-key deltas
 * and trims the tenant's history. Read methods list records and return a record's deltas scoped to
 * the tenant, and a startup listener turns any RUNNING rows into FAILED.
 */
package com.renvanex.gateway.scheduler.service;

import com.renvanex.gateway.dimension.service.DimensionValueSampler;
import com.renvanex.gateway.scheduler.model.ResourceStats;
import com.renvanex.gateway.scheduler.model.SyncFailureStage;
import com.renvanex.gateway.scheduler.model.SyncHistoryDelta;
import com.renvanex.gateway.scheduler.model.SyncHistoryRecord;
import com.renvanex.gateway.scheduler.model.SyncOutcome;
import com.renvanex.gateway.scheduler.model.SyncTrigger;
import com.renvanex.gateway.scheduler.repository.SyncHistoryRepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * sync_history 变更记录的写入与读取封装
 *
 * <p>{@link #recordSuccess}/{@link #recordFailed} 失败仅记日志不抛异常。
 *
 * <p>{@link #begin} 返回 historyId，后续调用由调用方显式传递该句柄。
 */
@Service
public class SyncHistoryService {

  private static final Logger log = LoggerFactory.getLogger(SyncHistoryService.class);

  /** 每个 tenant 只保留最近 N 条记录 */
  static final int KEEP_PER_TENANT = 100;

  private final SyncHistoryRepository repo;

  public SyncHistoryService(SyncHistoryRepository repo) {
    this.repo = repo;
  }

  /** 启动写入RUNNING成功后返回的句柄 */
  public record SyncHandle(long historyId, long startedAt) {}

  /**
   * 部分成功信息：主同步已完成，但某个次级步骤失败。<br>
   * 非 null 时由 {@link #recordSuccess} 写入 PARTIAL_SUCCESS。
   */
  public record SyncWarning(SyncFailureStage stage, String message) {}

  /**
   * 应用启动时将遗留的 RUNNING 记录重置为 FAILED。
   */
  @EventListener(ApplicationReadyEvent.class)
  public void cleanupOrphanRunningOnStartup() {
    try {
      // Runs once after the application is ready; a failure is only logged, so startup continues.
      int n = repo.resetRunningToFailed();
      if (n > 0) log.warn("Reset {} orphan RUNNING sync_history rows to FAILED on startup", n);
    } catch (Exception e) {
      log.error("Failed to reset orphan RUNNING sync_history rows: {}", e.getMessage(), e);
    }
  }

  /** 在同步起点落库 RUNNING，返回后续 update 所需的句柄 */
  public SyncHandle begin(String tenantId, SyncTrigger trigger) {
    // startedAt is kept in the handle so the finish calls can pass the same start time back to the
    // repository.
    long startedAt = System.currentTimeMillis();
    long id = repo.insertRunning(tenantId, trigger, startedAt);
    return new SyncHandle(id, startedAt);
  }

  /**
   * 记录成功。
   *
   * @param warning 非 null 时写入 {@code PARTIAL_SUCCESS}；{@code null} 时写入 {@code SUCCESS}。
   */
  public void recordSuccess(
      SyncHandle handle,
      String tenantId,
      SyncOutcome outcome,
      SyncWarning warning) {
    try {
      // oldMetrics and newMetrics are passed as they are, while null dimension maps become empty
      // ones, so a sync without dimensions yields no dimension deltas and a DIMENSION total of 0.
      var metricDelta = DeltaComputer.compute(outcome.oldMetrics(), outcome.newMetrics());
      var dimDelta = DeltaComputer.computeDimensions(
          outcome.oldDims() != null ? outcome.oldDims() : Map.of(),
          outcome.newDims() != null ? outcome.newDims() : Map.of());

      // 先构建强类型 statsMap，再编码为 JSON 随记录一起落库。
      Map<String, ResourceStats> statsMap = new LinkedHashMap<>();
      // LinkedHashMap keeps the keys in the order METRIC, DIMENSION, then the optional sample
      // entry, so the JSON is written in that order.
      statsMap.put("METRIC", ResourceStats.delta(
          outcome.newMetrics().size(),
          metricDelta.added().size(),
          metricDelta.removed().size(),
          metricDelta.updated().size()));
      statsMap.put("DIMENSION", ResourceStats.delta(
          outcome.newDims() == null ? 0 : outcome.newDims().size(),
          dimDelta.added().size(),
          dimDelta.removed().size(),
          dimDelta.updated().size()));
      // DIMENSION_VALUE_SAMPLE 仅在有采样统计时写入. total = sum of the four
      // mutually-exclusive outcomes per dim.
      if (outcome.samplingStats() != null) {
        DimensionValueSampler.Stats s = outcome.samplingStats();
        // Example: reused 3, fetched 2, downgraded 1, failed 0 gives a total of 6.
        int total = s.reused() + s.fetched() + s.downgraded() + s.failed();
        statsMap.put("DIMENSION_VALUE_SAMPLE", ResourceStats.sample(
            total, s.fetched(), s.reused(), s.downgraded(), s.failed(), s.failedDimNames()));
      }
      // An encode failure yields null, and the record is still finished, without stats.
      String resourceStatsJson = ResourceStatsJsonCodec.encode(statsMap);

      // Queried before this row is finished, then passed to whichever finish call runs as the
      // previous success id.
      Long prev = repo.findLatestSuccessId(tenantId);
      long now = System.currentTimeMillis();
      if (warning == null) {
        repo.finishSuccess(handle.historyId(), handle.startedAt(), now, prev, resourceStatsJson);
      } else {
        repo.finishPartialSuccess(
            handle.historyId(),
            handle.startedAt(),
            now,
            prev,
            warning.stage(),
            warning.message(),
            resourceStatsJson);
      }

      // Deltas are inserted only after the row is finished; any exception before this point skips
      // the insert and is only logged, so the caller never sees it.
      List<SyncHistoryRepository.DeltaEntry> allDeltas = new ArrayList<>();
      allDeltas.addAll(metricDelta.added());
      allDeltas.addAll(metricDelta.removed());
      allDeltas.addAll(metricDelta.updated());
      allDeltas.addAll(dimDelta.added());
      allDeltas.addAll(dimDelta.removed());
      allDeltas.addAll(dimDelta.updated());
      repo.insertDeltas(handle.historyId(), allDeltas);
    } catch (Exception e) {
      log.warn("Failed to record sync_history success for {} (id={}): {}",
          tenantId, handle.historyId(), e.getMessage(), e);
    } finally {
      // Trimming sits in finally, so trimming to KEEP_PER_TENANT is attempted even when recording
      // threw; its own failure is logged separately.
      try {
        repo.trimHistory(tenantId, KEEP_PER_TENANT);
      } catch (Exception e) {
        log.warn("Failed to trim sync_history for {}: {}", tenantId, e.getMessage(), e);
      }
    }
  }

  /** 记录失败（best-effort）。 */
  public void recordFailed(SyncHandle handle, SyncFailureStage stage, String errorMessage) {
    try {
      long now = System.currentTimeMillis();
      // Unlike recordSuccess, this path does no delta writing and no trimming.
      repo.finishFailed(handle.historyId(), handle.startedAt(), now, stage, errorMessage);
    } catch (Exception e) {
      log.warn("Failed to record sync_history failure (id={}): {}",
          handle.historyId(), e.getMessage(), e);
    }
  }

  public List<SyncHistoryRecord> list(String tenantId) {
    // Uses the same KEEP_PER_TENANT limit that trimming keeps.
    return repo.findByTenant(tenantId, KEEP_PER_TENANT);
  }

  /** 记录不存在或不属于该 tenant 时返回 null */
  public List<SyncHistoryDelta> deltas(long historyId, String tenantId) {
    var rec = repo.findById(historyId);
    // Checking the owning tenant before loading deltas makes a valid id from another tenant look
    // the same as a missing one.
    if (rec == null || !rec.tenantId().equals(tenantId)) return null;
    return repo.findDeltas(historyId);
  }

  public void deleteByTenant(String tenantId) {
    repo.deleteByTenantId(tenantId);
  }
}
