package com.renvanex.gateway.dimension.service;

import com.renvanex.gateway.can.client.CanDimensionClient;
import com.renvanex.gateway.config.GatewayProperties;
import com.renvanex.gateway.metric.repository.MetricRepository;
import com.renvanex.gateway.tenant.model.TenantConfig;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Performs deduplicated sampling of dimension values.
 * <p>
 * Multiple metrics often reference the same dimension. Deduplicating by dimension name
 * ensures we sample each dimension exactly once, avoiding redundant CAN API calls.
 * <p>
 * Zero-stale property:
 * <ul>
 *   <li>Old dim still present + fetch OK → replace with new samples</li>
 *   <li>Old dim still present + fetch FAILED + old has data → downgrade (keep old)</li>
 *   <li>Old dim still present + fetch FAILED + old empty → drop out</li>
 *   <li>Old dim missing in new sampling → drop out</li>
 *   <li>New dim + fetch OK → add</li>
 *   <li>New dim + fetch FAILED → drop out</li>
 * </ul>
 */
@Component
public class DimensionValueSampler {

    private static final Logger log = LoggerFactory.getLogger(DimensionValueSampler.class);
    private static final AtomicInteger THREAD_SEQ = new AtomicInteger();

    private final CanDimensionClient dimensionClient;
    private final GatewayProperties properties;
    private final ExecutorService executor;

    public DimensionValueSampler(CanDimensionClient dimensionClient, GatewayProperties properties) {
        this.dimensionClient = dimensionClient;
        this.properties = properties;
        int concurrency = properties.getCache().getSampleConcurrency();
        ThreadFactory tf = r -> {
            Thread t = new Thread(r, "dim-sampler-" + THREAD_SEQ.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        // Pool size comes from configuration; Executors.newFixedThreadPool rejects a value of zero
        // or below, so this constructor fails at startup.
        this.executor = Executors.newFixedThreadPool(concurrency, tf);
        log.info("DimensionValueSampler initialized with concurrency={}", concurrency);
    }

    @PreDestroy
    public void shutdown() {
        log.info("Shutting down DimensionValueSampler executor");
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Sample dimension values for the given unique set, reusing cache where possible.
     *
     * @param tenant         tenant config
     * @param uniqueDimNames set of unique dimension names from ALL metrics of the tenant
     * @param oldDimensions  existing persisted dimensions (for zero-stale lookup)
     * @param now            current epoch millis
     * @return sampling result mapping each dimName → (values, syncedAt)
     */
    public SamplingResult sample(TenantConfig tenant,
                                 Set<String> uniqueDimNames,
                                 Map<String, MetricRepository.PersistedDimension> oldDimensions,
                                 long now) {
        long totalStart = System.currentTimeMillis();
        // Hours converted to ms in long arithmetic, e.g. 24 h gives 86,400,000 ms.
        long ttlMs = tenant.getEffectiveSampleTtlHours(properties.getCache().getSampleTtlHours()) * 60L * 60L * 1000L;
        int sampleSize = tenant.getEffectiveSampleValuesSize(properties.getCache().getSampleValuesSize());

        // 1. Partition: reuse (fresh old) vs toFetch (missing or stale)
        PartitionResult partition = partition(uniqueDimNames, oldDimensions, ttlMs, now);

        // 2. Parallel fetch for toFetch set
        ConcurrentMap<String, List<String>> fetched = new ConcurrentHashMap<>();
        long fetchStart = System.currentTimeMillis();
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (String dimName : partition.toFetchSet()) {
            futures.add(CompletableFuture.runAsync(() -> {
                try {
                    List<String> values = dimensionClient.fetchDimensionValues(tenant, dimName, sampleSize);
                    // Null or empty results are not stored, so they fall into the failure path
                    // below and may reuse old data.
                    if (values != null && !values.isEmpty()) {
                        fetched.put(dimName, values);
                    }
                } catch (Exception e) {
                    // Each task swallows its own exception, so one failing dim cannot make the
                    // join below throw.
                    log.warn("Failed to fetch values for dim '{}' [tenant={}]: {}",
                            dimName, tenant.getId(), e.getMessage());
                }
            }, executor));
        }
        // Waits with no timeout: sample returns only after every fetch has finished.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        long fetchedMs = System.currentTimeMillis() - fetchStart;

        // 3. Merge: reuse + fetched + (downgrade failed with old data)
        Map<String, List<String>> dimValuesMap = new HashMap<>();
        Map<String, Long> dimSyncedAtMap = new HashMap<>();
        int reusedCount = 0;
        int fetchedCount = 0;
        int downgradedCount = 0;
        int failedCount = 0;
        List<String> failedNames = new ArrayList<>();

        // Reused: old metadata kept as-is
        for (String dimName : partition.reuseSet()) {
            // Partition puts a dim in reuseSet only when old is present with non-empty values, so
            // old is non-null here.
            MetricRepository.PersistedDimension old = oldDimensions.get(dimName);
            dimValuesMap.put(dimName, old.sampleValues());
            dimSyncedAtMap.put(dimName, old.sampleSyncedAt());
            reusedCount++;
        }

        // Fetched successfully: use new values
        for (Map.Entry<String, List<String>> e : fetched.entrySet()) {
            dimValuesMap.put(e.getKey(), e.getValue());
            // Fetched dims are stamped with the caller's now, not the clock at fetch time.
            dimSyncedAtMap.put(e.getKey(), now);
            fetchedCount++;
        }

        // Failed: fallback to old if present
        for (String dimName : partition.toFetchSet()) {
            if (fetched.containsKey(dimName)) continue;
            MetricRepository.PersistedDimension old = oldDimensions.get(dimName);
            if (old != null && old.sampleValues() != null && !old.sampleValues().isEmpty()) {
                dimValuesMap.put(dimName, old.sampleValues());
                // The old syncedAt is kept, so the dim stays stale and is fetched again next run.
                dimSyncedAtMap.put(dimName, old.sampleSyncedAt());
                downgradedCount++;
            } else {
                // Failed dims are absent from both maps, and so are old dims not in
                // uniqueDimNames; both drop out.
                failedCount++;
                failedNames.add(dimName);
                log.warn("Sampling failed with no fallback for dim '{}' (tenant {})", dimName, tenant.getId());
            }
        }

        long totalMs = System.currentTimeMillis() - totalStart;
        Stats stats = new Stats(reusedCount, fetchedCount, downgradedCount, failedCount,
                fetchedMs, totalMs, List.copyOf(failedNames));

        log.info("Sampled dimensions [tenant={} unique={} reused={} fetched={} downgraded={} failed={} fetchedMs={} totalMs={}]",
                tenant.getId(), uniqueDimNames.size(), reusedCount, fetchedCount,
                downgradedCount, failedCount, fetchedMs, totalMs);

        return new SamplingResult(dimValuesMap, dimSyncedAtMap, stats);
    }

    /**
     * Partition unique dims:
     * <ul>
     *   <li>reuse: old exists, has values, fresh (TTL not expired)</li>
     *   <li>toFetch: old missing / empty / stale</li>
     * </ul>
     */
    static PartitionResult partition(Set<String> uniqueDimNames,
                                      Map<String, MetricRepository.PersistedDimension> oldDimensions,
                                      long ttlMs,
                                      long now) {
        Set<String> reuseSet = new HashSet<>();
        Set<String> toFetchSet = new HashSet<>();
        for (String dimName : uniqueDimNames) {
            MetricRepository.PersistedDimension old = oldDimensions.get(dimName);
            // Empty old values are always refetched, however recent their syncedAt.
            if (old == null || old.sampleValues() == null || old.sampleValues().isEmpty()) {
                toFetchSet.add(dimName);
                continue;
            }
            Long syncedAt = old.sampleSyncedAt();
            // A null syncedAt counts as stale. Because of >=, an age equal to the TTL is already
            // stale, e.g. TTL 3,600,000 ms and synced 3,600,000 ms ago triggers a refetch.
            if (syncedAt == null || (now - syncedAt) >= ttlMs) {
                toFetchSet.add(dimName);
                continue;
            }
            reuseSet.add(dimName);
        }
        return new PartitionResult(reuseSet, toFetchSet);
    }

    public record PartitionResult(Set<String> reuseSet, Set<String> toFetchSet) {}

    /**
     * @param failedDimNames dims whose sampling produced NO value data and had NO old fallback;
     *     empty when every sampled dim returned values or was downgraded.
     */
    public record Stats(int reused, int fetched, int downgraded, int failed,
                        long fetchedMs, long totalMs, List<String> failedDimNames) {
        /** Convenience for callers that don't track failed dim names. */
        public Stats(int reused, int fetched, int downgraded, int failed,
                     long fetchedMs, long totalMs) {
            // Delegates with an empty failedDimNames list.
            this(reused, fetched, downgraded, failed, fetchedMs, totalMs, List.of());
        }
    }

    public record SamplingResult(Map<String, List<String>> dimValuesMap,
                                  Map<String, Long> dimSyncedAtMap,
                                  Stats stats) {}
}
