/*
 * Runs LLM synonym-generation jobs for metrics or dimensions, with at most one running job per
 * tenant and entity type. Submitted inputs are cut into batches of the configured size, and the
 * job is registered atomically in a concurrent map. Each batch then runs on its own outer thread
 * under a per-job semaphore. That thread hands the actual LLM call to a separate pool so it can
 * enforce a wall-clock deadline. A latch counted down once per batch lets a housekeeping task set
 * the job's final status after the last batch ends. AUTO jobs save each successful batch at once
 * and reload the tenant's search synonyms; failed batches can later be rerun on the same job
 * object.
 */
package com.renvanex.gateway.synonym.service;

import com.renvanex.gateway.dimension.service.DimensionSearchService;
import com.renvanex.gateway.llm.client.LlmClient;
import com.renvanex.gateway.llm.service.LlmConfigManager;
import com.renvanex.gateway.metric.service.MetricSearchService;
import com.renvanex.gateway.synonym.model.BatchResult;
import com.renvanex.gateway.synonym.model.BatchStatus;
import com.renvanex.gateway.synonym.model.JobMode;
import com.renvanex.gateway.synonym.model.JobStatus;
import com.renvanex.gateway.synonym.model.SynonymBatch;
import com.renvanex.gateway.synonym.model.SynonymJob;
import com.renvanex.gateway.synonym.repository.SynonymRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * 同义词生成任务管理器。
 *
 * ### 关键设计
 *
 * #### 单任务互斥键：(tenantId, entityType)
 * 每个 key 最多一个 RUNNING 任务。
 * 同租户的 METRIC 和 DIMENSION 可并行，彼此独立。
 *
 * #### 线程池设计
 * 三个池，绝不共享：
 * - {@code outerPool}（CachedThreadPool）：每个 batch 一条轻线程，生命周期 = batch。
 * - {@code innerPool}（CachedThreadPool）：真正调 LLM 的线程，用来给 outerPool 线程做
 *   wall-clock 超时控制——f.get(timeout) 超时后 cancel(true) 中断这条线程。
 * - {@code housekeepingPool}（CachedThreadPool）：异步 await batches 完成后
 *   finalizeJob，不阻塞提交方。
 *
 * #### Job 生命周期
 * RUNNING → (所有 batch 终态) → SUCCESS / SUCCESS_WITH_FAILURES / FAILED
 *
 * #### 终态任务
 * 终态任务留在表中直到下次 submit 覆盖；listActiveAutoJobs 只列出 30 秒内结束的终态任务。
 */
@Service
public class SynonymJobManager {

    private static final Logger log = LoggerFactory.getLogger(SynonymJobManager.class);

    /** 单个 batch 内部的 LLM 级别重试 */
    private static final int MAX_RETRIES = 2;
    /**
     * Passed with MAX_RETRIES into the LLM client calls, which do their own retrying inside one
     * inner task.
     */
    private static final long RETRY_BACKOFF_MS = 2000L;

    /** 终态任务仍算作"活跃"的时长 */
    private static final long ACTIVE_JOB_LOOKBACK_MS = 30_000L;

    // ── 依赖 ──────────────────────────────────────────────────────
    private final LlmClient llmClient;
    private final LlmConfigManager llmConfigManager;
    private final SynonymService synonymService;
    private final MetricSearchService metricSearchService;
    private final DimensionSearchService dimensionSearchService;

    // ── 线程池 ────────────────────────────────────────────────────
    private final ExecutorService outerPool = Executors.newCachedThreadPool(daemonFactory("synonym-outer"));
    private final ExecutorService innerPool = Executors.newCachedThreadPool(daemonFactory("synonym-llm"));
    private final ExecutorService housekeepingPool = Executors.newCachedThreadPool(daemonFactory("synonym-housekeeping"));
    /**
     * Each pool gets its own counter, so thread names run synonym-llm-1, synonym-llm-2 and so on.
     * Daemon threads do not keep the JVM alive at shutdown.
     */
    private static ThreadFactory daemonFactory(String prefix) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    // ── 状态 ──────────────────────────────────────────────────────
    /** 每个 (tenantId, entityType) 最多一个 Job。用于互斥和查询。 */
    private final ConcurrentHashMap<JobKey, SynonymJob> jobs = new ConcurrentHashMap<>();

    /**
     * Record equality and hash come from both components, which is what makes it usable as the map
     * key. The submit methods use only "METRIC" and "DIMENSION", but getJob and retryFailedBatches
     * accept any string.
     */
    public record JobKey(String tenantId, String entityType) {}

    public SynonymJobManager(LlmClient llmClient,
                             LlmConfigManager llmConfigManager,
                             SynonymService synonymService,
                             @Lazy MetricSearchService metricSearchService,
                             @Lazy DimensionSearchService dimensionSearchService) {
        this.llmClient = llmClient;
        this.llmConfigManager = llmConfigManager;
        this.synonymService = synonymService;
        this.metricSearchService = metricSearchService;
        this.dimensionSearchService = dimensionSearchService;
    }

    // ═══════════════════════════════════════════════════════════════
    // Submit
    // ═══════════════════════════════════════════════════════════════

    /**
     * 提交 METRIC 同义词任务。
     *
     * @throws IllegalStateException 如果同 (tenantId, METRIC) 已有 RUNNING job
     */
    public SynonymJob submitMetricJob(String tenantId, List<LlmClient.MetricInput> metrics, JobMode mode) {
        // Example: 25 metrics with batch size 10 give subList views [0,10), [10,20) and [20,25),
        // with batch indices 0, 1 and 2. An empty list yields no batches.
        int batchSize = llmConfigManager.getBatchSize();
        List<SynonymBatch> batches = new ArrayList<>();
        int idx = 0;
        for (int i = 0; i < metrics.size(); i += batchSize) {
            List<LlmClient.MetricInput> chunk = metrics.subList(i, Math.min(i + batchSize, metrics.size()));
            batches.add(SynonymBatch.ofMetrics(idx++, chunk));
        }
        // Throws IllegalStateException from submitInternal when this key already has a RUNNING
        // job; nothing has started in that case.
        return submitInternal(new JobKey(tenantId, "METRIC"), batches, mode);
    }

    /**
     * 提交 DIMENSION 同义词任务。
     */
    public SynonymJob submitDimensionJob(String tenantId, List<LlmClient.DimensionInput> dimensions, JobMode mode) {
        int batchSize = llmConfigManager.getBatchSize();
        List<SynonymBatch> batches = new ArrayList<>();
        int idx = 0;
        for (int i = 0; i < dimensions.size(); i += batchSize) {
            List<LlmClient.DimensionInput> chunk = dimensions.subList(i, Math.min(i + batchSize, dimensions.size()));
            batches.add(SynonymBatch.ofDimensions(idx++, chunk));
        }
        return submitInternal(new JobKey(tenantId, "DIMENSION"), batches, mode);
    }

    /**
     * 以 AUTO 模式提交；若已有 RUNNING 任务则跳过并返回现有任务。
     */
    public SynonymJob submitAutoForMetrics(String tenantId, List<LlmClient.MetricInput> metrics) {
        try {
            return submitMetricJob(tenantId, metrics, JobMode.AUTO);
        } catch (IllegalStateException e) {
            log.info("Skip auto-gen for tenant {} METRIC: {}", tenantId, e.getMessage());
            // Returns whatever job the map holds for the key when the conflict is caught, instead
            // of propagating the exception.
            return jobs.get(new JobKey(tenantId, "METRIC"));
        }
    }

    public SynonymJob submitAutoForDimensions(String tenantId, List<LlmClient.DimensionInput> dimensions) {
        try {
            return submitDimensionJob(tenantId, dimensions, JobMode.AUTO);
        } catch (IllegalStateException e) {
            log.info("Skip auto-gen for tenant {} DIMENSION: {}", tenantId, e.getMessage());
            // Same fallback as the metric variant: a conflict is logged at info level and the job
            // currently in the map is returned.
            return jobs.get(new JobKey(tenantId, "DIMENSION"));
        }
    }

    private SynonymJob submitInternal(JobKey key, List<SynonymBatch> batches, JobMode mode) {
        int concurrency = llmConfigManager.getConcurrency();
        // One-element array because the compute lambda can only capture effectively final locals,
        // yet the new job must be read after compute returns.
        final SynonymJob[] holder = new SynonymJob[1];

        // compute runs atomically per key, so the RUNNING check and the replacement cannot
        // interleave with another submit or retry for the same key. A terminal job is simply
        // overwritten. An exception thrown inside the lambda leaves the existing mapping
        // unchanged.
        jobs.compute(key, (k, existing) -> {
            if (existing != null && existing.getStatus() == JobStatus.RUNNING) {
                throw new IllegalStateException(
                    "Job already running for tenant " + key.tenantId()
                    + " entityType=" + key.entityType()
                    + " (jobId=" + existing.getJobId() + ")"
                );
            }
            SynonymJob fresh = new SynonymJob(key, mode, concurrency, batches);
            holder[0] = fresh;
            return fresh;
        });
        SynonymJob job = holder[0];
        log.info("Synonym job submitted: tenantId={} entityType={} jobId={} mode={} totalBatches={} concurrency={} batchSize={}",
            key.tenantId(), key.entityType(), job.getJobId(), mode,
            batches.size(), concurrency, llmConfigManager.getBatchSize());

        // runJob only schedules work, so the caller gets the job back while it is still RUNNING.
        runJob(job, batches);
        return job;
    }

    // ═══════════════════════════════════════════════════════════════
    // Execute
    // ═══════════════════════════════════════════════════════════════

    private void runJob(SynonymJob job, List<SynonymBatch> batchesToRun) {
        // A new semaphore on each run makes the concurrency cap apply per job, not across jobs.
        // Outer threads are still created for every batch up front and block here for a permit.
        Semaphore sem = new Semaphore(job.getConcurrency());
        int timeoutSec = llmConfigManager.getRequestTimeoutSeconds();
        // Example: a 30 s request timeout gives (30 + 5) * 1000 * 3 = 105000 ms for the whole
        // batch, covering all attempts. The 1000L promotes the product to long.
        long batchWallMs = (timeoutSec + 5) * 1000L * (MAX_RETRIES + 1); // 每次尝试 timeout + 退避

        // One count per batch. With no batches the count is zero, await returns at once, and
        // finalizeJob runs straight away.
        CountDownLatch latch = new CountDownLatch(batchesToRun.size());

        for (SynonymBatch batch : batchesToRun) {
            outerPool.submit(() -> {
                try {
                    sem.acquire();
                    runBatch(job, batch, batchWallMs);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    // A batch interrupted while waiting for a permit is marked FAILED without any
                    // LLM call.
                    batch.setStatus(BatchStatus.FAILED);
                    batch.setErrorMessage("Interrupted");
                } finally {
                    // These run in finally for every submitted task, whether runBatch returns or
                    // throws, so the latch still reaches zero.
                    sem.release();
                    latch.countDown();
                }
            });
        }

        // Each job waits on its own pool thread, so one job's finalize never waits behind another
        // job's latch.
        housekeepingPool.submit(() -> {
            try {
                latch.await();
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            // Runs even if the await was interrupted, so the job always receives a terminal status
            // and finishedAt.
            finalizeJob(job);
        });
    }

    private void runBatch(SynonymJob job, SynonymBatch batch, long wallTimeoutMs) {
        batch.setStatus(BatchStatus.RUNNING);

        Future<BatchResult> f;
        // The inner task does the LLM call so that this outer thread can time it out and interrupt
        // it. An unknown entity type fails the batch immediately without submitting anything.
        if ("METRIC".equals(batch.getEntityType())) {
            f = innerPool.submit(() -> llmClient.callBatchForMetrics(
                batch.getMetricInputs(), MAX_RETRIES, RETRY_BACKOFF_MS
            ));
        } else if ("DIMENSION".equals(batch.getEntityType())) {
            f = innerPool.submit(() -> llmClient.callBatchForDimensions(
                batch.getDimensionInputs(), MAX_RETRIES, RETRY_BACKOFF_MS
            ));
        } else {
            batch.setStatus(BatchStatus.FAILED);
            batch.setErrorMessage("Unknown entityType: " + batch.getEntityType());
            return;
        }

        try {
            // Blocks this outer thread up to the wall budget. The callable's own exceptions arrive
            // wrapped in ExecutionException and land in the generic catch below.
            BatchResult r = f.get(wallTimeoutMs, TimeUnit.MILLISECONDS);
            // The result is applied to the batch before persistence, so batch state reflects the
            // LLM outcome even when persistAuto fails.
            batch.applyResult(r);

            if (r.isSuccess()) {
                // AUTO 模式：成功的 batch 立即增量落库
                if (job.getMode() == JobMode.AUTO && !r.groups().isEmpty()) {
                    // Only AUTO jobs write here; in other modes the groups stay on the batch
                    // object.
                    persistAuto(job.getKey(), r.groups(), batch.getIndex());
                }
                log.info("Batch success: tenantId={} entityType={} jobId={} batch={}/{} groups={} cost={}ms attempts={}",
                    job.getTenantId(), job.getEntityType(), job.getJobId(),
                    batch.getIndex() + 1, job.getTotalBatches(),
                    r.groups().size(), r.costMs(), r.attempts());
            } else {
                log.warn("Batch failed: tenantId={} entityType={} jobId={} batch={}/{} kind={} error={}",
                    job.getTenantId(), job.getEntityType(), job.getJobId(),
                    batch.getIndex() + 1, job.getTotalBatches(),
                    r.errorKind(), r.errorMessage());
            }
        } catch (TimeoutException te) {
            // cancel(true) interrupts the inner LLM thread. Whether the call actually stops
            // depends on the client reacting to interruption.
            f.cancel(true);
            batch.setStatus(BatchStatus.FAILED);
            batch.setErrorMessage("Wall-clock timeout (" + wallTimeoutMs + "ms)");
            log.warn("Batch wall timeout: tenantId={} entityType={} jobId={} batch={}",
                job.getTenantId(), job.getEntityType(), job.getJobId(), batch.getIndex());
        } catch (Exception e) {
            batch.setStatus(BatchStatus.FAILED);
            batch.setErrorMessage("Unexpected: " + e.getMessage());
            log.error("Batch unexpected error: tenantId={} entityType={} jobId={} batch={}",
                job.getTenantId(), job.getEntityType(), job.getJobId(), batch.getIndex(), e);
        }
    }

    /** AUTO 模式下把一个 batch 的 groups 立即合并入主库并触发缓存重载 */
    private void persistAuto(JobKey key, List<SynonymRepository.SynonymRecord> records, int batchIndex) {
        try {
            if (!records.isEmpty()) {
                // Saves with source tag "LLM_GENERATED", then reloads the cache of the matching
                // search service for this tenant. Any other entity type is saved without a reload.
                synonymService.saveSynonyms(key.tenantId(), key.entityType(), records, "LLM_GENERATED");
                if ("METRIC".equals(key.entityType())) {
                    metricSearchService.reloadSynonyms(key.tenantId());
                } else if ("DIMENSION".equals(key.entityType())) {
                    dimensionSearchService.reloadSynonyms(key.tenantId());
                }
            }
        } catch (Exception e) {
            log.warn("Auto-save failed for tenant {} {} batch {}: {}",
                key.tenantId(), key.entityType(), batchIndex, e.getMessage());
            // 不向上抛：落库失败不影响 batch 与 job 的状态
        }
    }

    /** 所有 batch 终态后，判定 Job 整体状态 */
    private void finalizeJob(SynonymJob job) {
        // Counts are read from the job. Example: 3 succeeded and 0 failed gives SUCCESS, 0 and 3
        // gives FAILED, 2 and 1 gives SUCCESS_WITH_FAILURES.
        int success = job.getSuccessBatches();
        int failed = job.getFailedBatches();

        JobStatus terminal;
        if (failed == 0) terminal = JobStatus.SUCCESS;
        else if (success == 0) terminal = JobStatus.FAILED;
        else terminal = JobStatus.SUCCESS_WITH_FAILURES;

        // Once the status leaves RUNNING, a new submit or retry for this key is accepted and
        // awaitTerminal stops polling.
        job.setStatus(terminal);
        // A non-zero finishedAt is what listActiveAutoJobs uses to recognise a finished job.
        // retryFailedBatches resets it to 0.
        job.setFinishedAt(System.currentTimeMillis());

        log.info("Synonym job done: tenantId={} entityType={} jobId={} status={} success={} failed={} groups={} cost={}ms",
            job.getTenantId(), job.getEntityType(), job.getJobId(), terminal,
            success, failed, job.getGroupsAccumulated(), job.getElapsedMs());
    }

    // ═══════════════════════════════════════════════════════════════
    // 查询 + 重试
    // ═══════════════════════════════════════════════════════════════

    /** 按 (tenantId, entityType) 查询 */
    public SynonymJob getJob(String tenantId, String entityType) {
        // Also returns terminal jobs, since they stay in the map until the next submit; null if
        // the key was never submitted.
        return jobs.get(new JobKey(tenantId, entityType));
    }

    /**
     * 列出所有租户"活跃"的 AUTO 任务。
     * 活跃 = RUNNING，或终态但 finishedAt 在 30s 内。
     */
    public List<SynonymJob> listActiveAutoJobs() {
        // Example with the 30000 ms lookback: a job finished 20000 ms ago is listed, and one
        // finished 31000 ms ago is not.
        long now = System.currentTimeMillis();
        return jobs.values().stream()
            .filter(j -> j.getMode() == JobMode.AUTO)
            .filter(j -> j.getStatus() == JobStatus.RUNNING
                || (j.getFinishedAt() > 0 && now - j.getFinishedAt() <= ACTIVE_JOB_LOOKBACK_MS))
            .toList();
    }

    /**
     * 仅重跑 FAILED 的 batch，重用原 Job 对象。
     */
    public SynonymJob retryFailedBatches(String tenantId, String entityType) {
        JobKey key = new JobKey(tenantId, entityType);

        // Arrays let the compute lambda hand its results back. Creating a generic array this way
        // is an unchecked operation.
        final List<SynonymBatch>[] toRunRef = new List[1];
        final SynonymJob[] jobRef = new SynonymJob[1];

        jobs.compute(key, (k, existing) -> {
            if (existing == null) {
                throw new IllegalStateException("No job for tenant " + tenantId);
            }
            if (existing.getStatus() == JobStatus.RUNNING) {
                throw new IllegalStateException("Job is running");
            }
            List<SynonymBatch> failed = new ArrayList<>();
            // Only FAILED batches go back to PENDING with their error cleared. Successful batches
            // keep their results and are not rerun.
            for (SynonymBatch b : existing.getBatches()) {
                if (b.getStatus() == BatchStatus.FAILED) {
                    b.setStatus(BatchStatus.PENDING);
                    b.setErrorMessage(null);
                    failed.add(b);
                }
            }
            if (failed.isEmpty()) {
                throw new IllegalStateException("No failed batches to retry");
            }
            // Setting RUNNING inside compute means a concurrent submit or retry for the key sees a
            // running job and is rejected.
            existing.setStatus(JobStatus.RUNNING);
            existing.setFinishedAt(0L);
            toRunRef[0] = failed;
            jobRef[0] = existing;
            return existing;
        });
        SynonymJob job = jobRef[0];
        log.info("Retrying failed batches: tenantId={} entityType={} jobId={} batches={}",
            tenantId, entityType, job.getJobId(), toRunRef[0].stream().map(SynonymBatch::getIndex).toList());
        // A fresh semaphore and latch are sized to just the failed batches. finalizeJob then
        // recomputes the status from the job's totals over all batches.
        runJob(job, toRunRef[0]);
        return job;
    }

    /** 阻塞直到 Job 达到终态，超时则抛出异常。 */
    public void awaitTerminal(SynonymJob job, long timeoutMs) throws InterruptedException {
        // Polls every 50 ms against a wall-clock deadline and does not wait on the latch directly.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (job.getStatus() == JobStatus.RUNNING && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // Re-checked after the loop so that a job finishing right at the deadline counts as
        // terminal rather than as a timeout.
        if (job.getStatus() == JobStatus.RUNNING) {
            throw new RuntimeException("Job did not terminate within " + timeoutMs + "ms");
        }
    }
}
