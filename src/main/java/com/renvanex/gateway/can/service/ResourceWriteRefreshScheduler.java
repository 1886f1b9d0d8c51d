/*
 * Runs tenant metric cache refreshes after resource writes on a background pool, merging repeated
 * requests so each tenant has at most one refresh loop at a time. schedule marks the tenant in
 * pending and then tries to claim it in running, and only the caller that wins the claim submits
 * runLoop. The loop clears pending and calls the sync. It goes around again, after a delay, if the
 * sync reported one already in progress, or at once if new requests arrived meanwhile. On exit it
 * releases the claim and reschedules if a request slipped in after its last check.
 */
package com.renvanex.gateway.can.service;

import com.renvanex.gateway.metric.service.MetricCacheService;
import com.renvanex.gateway.scheduler.model.SyncTrigger;

import jakarta.annotation.PreDestroy;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 资源写操作后异步触发租户指标缓存刷新，不阻塞写请求主流程。
 */
@Service
public class ResourceWriteRefreshScheduler {

    private static final Logger log = LoggerFactory.getLogger(ResourceWriteRefreshScheduler.class);
    /**
     * Pool size is the CPU count clamped to 2..8, so 1 core gives 2 threads and 16 cores give 8.
     */
    private static final int DEFAULT_THREAD_COUNT = Math.max(2, Math.min(8, Runtime.getRuntime().availableProcessors()));

    private final MetricCacheService metricCacheService;
    private final ExecutorService executor;
    private final long retryDelayMillis;

    /**
     * Tenants that own a submitted or running loop; set membership acts as the per-tenant claim.
     */
    private final Set<String> running = ConcurrentHashMap.newKeySet();
    /**
     * Tenants with a refresh request that no loop iteration has picked up yet.
     */
    private final Set<String> pending = ConcurrentHashMap.newKeySet();

    @Autowired
    public ResourceWriteRefreshScheduler(MetricCacheService metricCacheService) {
        this(metricCacheService, Executors.newFixedThreadPool(DEFAULT_THREAD_COUNT, namedThreadFactory()), 1000L);
    }

    ResourceWriteRefreshScheduler(
            MetricCacheService metricCacheService,
            ExecutorService executor,
            long retryDelayMillis) {
        this.metricCacheService = metricCacheService;
        this.executor = executor;
        this.retryDelayMillis = retryDelayMillis;
    }

    public void schedule(String tenantId) {
        if (tenantId == null || tenantId.isBlank()) {
            return;
        }
        // Marked before the claim check so that a loop already running sees the request and does
        // another pass.
        pending.add(tenantId);
        // Losing the claim means another loop owns this tenant and will serve the pending mark.
        if (!running.add(tenantId)) {
            return;
        }
        try {
            executor.submit(() -> runLoop(tenantId));
        } catch (RejectedExecutionException e) {
            running.remove(tenantId);
            pending.remove(tenantId);
            log.warn("Resource write refresh rejected [tenant={}]: {}", tenantId, e.getMessage());
        }
    }

    int pendingCount() {
        return pending.size();
    }

    void shutdown() {
        // Interrupts workers, which makes a sleeping retry return false and end its loop.
        executor.shutdownNow();
    }

    @PreDestroy
    public void destroy() {
        shutdown();
    }

    private void runLoop(String tenantId) {
        try {
            boolean rerun;
            do {
                // Cleared before syncing so that writes arriving during the sync set the mark
                // again.
                pending.remove(tenantId);
                rerun = runOnce(tenantId);
                if (rerun) {
                    // Interrupted during the delay: stop retrying and let the finally block
                    // release the tenant.
                    if (!sleepBeforeRetry()) {
                        return;
                    }
                    pending.add(tenantId);
                }
                // With no retry, a mark set during the sync forces another pass, and removing it
                // here consumes that mark.
                rerun = rerun || pending.remove(tenantId);
            } while (rerun);
        } finally {
            // A schedule call made after the loop's last pending check but before this release
            // lost the claim and returned, so its mark is picked up here.
            running.remove(tenantId);
            if (pending.remove(tenantId)) {
                schedule(tenantId);
            }
        }
    }

    /**
     * Returns true only when the service reports a sync already in progress; null results,
     * failures and exceptions are logged and not retried.
     */
    private boolean runOnce(String tenantId) {
        try {
            MetricCacheService.SyncResult result = metricCacheService.syncTenantTracked(tenantId, SyncTrigger.RESOURCE_WRITE);
            if (result == null) {
                log.warn("Resource write refresh returned no result [tenant={}]", tenantId);
                return false;
            }
            if (isSyncAlreadyInProgress(result)) {
                return true;
            }
            if (!result.success()) {
                log.warn("Resource write refresh did not complete [tenant={}, started={}, error={}]",
                        tenantId, result.started(), result.error());
            }
            return false;
        } catch (Exception e) {
            log.warn("Resource write refresh failed [tenant={}]: {}", tenantId, e.getMessage(), e);
            return false;
        }
    }

    private boolean isSyncAlreadyInProgress(MetricCacheService.SyncResult result) {
        return result != null
                && !result.started()
                && result.error() != null
                && result.error().contains("Sync already in progress");
    }

    private boolean sleepBeforeRetry() {
        try {
            Thread.sleep(retryDelayMillis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static ThreadFactory namedThreadFactory() {
        AtomicInteger seq = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, "resource-write-refresh-" + seq.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
