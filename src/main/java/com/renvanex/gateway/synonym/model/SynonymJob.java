/*
 * Tracks one synonym-generation job: its key, mode, concurrency snapshot and fixed list of
 * batches, plus job-level status, finish time, save time and dismiss flag held in volatile fields.
 * Progress counts are not stored. Each derived getter scans the batches and reads their current
 * status, so the figures move as workers update batches. Callers set status and finishedAt; until
 * finishedAt is set, getElapsedMs measures against the current time.
 */
package com.renvanex.gateway.synonym.model;

import com.renvanex.gateway.synonym.service.SynonymJobManager;

import java.util.List;
import java.util.UUID;

/**
 * 热词生成任务：以 {@link SynonymJobManager.JobKey}（tenantId + entityType）标识，
 * 持有若干批次并汇总进度。
 */
public final class SynonymJob {

    private final String jobId;
    private final SynonymJobManager.JobKey key;
    private final JobMode mode;
    private final int totalBatches;
    private final int concurrency;   // 创建时快照
    private final long startedAt;
    private volatile long finishedAt = 0;
    private volatile long userSavedAt = 0;  // 用户保存时刻，0=未保存
    private volatile JobStatus status = JobStatus.RUNNING;
    private final List<SynonymBatch> batches;

    /** 用户是否已关闭该任务的展示。 */
    private volatile boolean dismissed = false;

    public SynonymJob(
            SynonymJobManager.JobKey key,
            JobMode mode,
            int concurrency,
            List<SynonymBatch> batches) {
        // A random UUID per construction, so two jobs with the same key still get distinct ids.
        this.jobId = UUID.randomUUID().toString();
        this.key = key;
        this.mode = mode;
        this.concurrency = concurrency;
        // The list reference is kept as given; totalBatches is fixed at its size at this moment.
        this.batches = batches;
        this.totalBatches = batches.size();
        this.startedAt = System.currentTimeMillis();
    }

    public String getJobId() { return jobId; }
    public SynonymJobManager.JobKey getKey() { return key; }
    public String getTenantId() { return key.tenantId(); }
    public String getEntityType() { return key.entityType(); }
    public JobMode getMode() { return mode; }
    public int getTotalBatches() { return totalBatches; }
    public int getConcurrency() { return concurrency; }
    public long getStartedAt() { return startedAt; }
    public long getFinishedAt() { return finishedAt; }
    public long getUserSavedAt() { return userSavedAt; }
    public void markUserSaved(long ts) { this.userSavedAt = ts; }
    public JobStatus getStatus() { return status; }
    public List<SynonymBatch> getBatches() { return batches; }
    public boolean isDismissed() { return dismissed; }

    public void setStatus(JobStatus s) { this.status = s; }
    public void setFinishedAt(long t) { this.finishedAt = t; }
    public void setDismissed(boolean d) { this.dismissed = d; }

    // ─── 派生 getter（进度展示用，扫一遍 batches 即可） ───────────

    public int getDoneBatches() {
        // Counts batches in a terminal state and skips PENDING and RUNNING. For example, statuses
        // SUCCESS, FAILED, RUNNING give 2.
        return (int) batches.stream()
                .filter(b -> b.getStatus() == BatchStatus.SUCCESS
                          || b.getStatus() == BatchStatus.FAILED)
                .count();
    }

    public int getSuccessBatches() {
        return (int) batches.stream().filter(b -> b.getStatus() == BatchStatus.SUCCESS).count();
    }

    public int getFailedBatches() {
        return (int) batches.stream().filter(b -> b.getStatus() == BatchStatus.FAILED).count();
    }

    /**
     * Adds the group counts of successful batches only. For example, batches holding 3 and 5
     * groups give 8.
     */
    public int getGroupsAccumulated() {
        return batches.stream()
                .filter(b -> b.getStatus() == BatchStatus.SUCCESS)
                .mapToInt(b -> b.getGroups().size())
                .sum();
    }

    /** 已运行时长（毫秒）；finishedAt 未设则用 now，否则用 finishedAt。 */
    public long getElapsedMs() {
        // A finishedAt of 0 means not finished, so elapsed time keeps growing; once finishedAt is
        // set, the result stays fixed.
        long end = finishedAt > 0 ? finishedAt : System.currentTimeMillis();
        return end - startedAt;
    }

    public boolean isTerminal() {
        // Every status other than RUNNING counts as terminal, including SUCCESS_WITH_FAILURES.
        return status != JobStatus.RUNNING;
    }
}
