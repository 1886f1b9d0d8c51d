package com.renvanex.gateway.dimension.service;

import com.renvanex.gateway.can.client.CanDimensionClient;
import com.renvanex.gateway.config.GatewayProperties;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.fasterxml.jackson.databind.JsonNode;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Fetches dimension detail JSON for a list of candidate dimensions, in parallel,
 * via {@code CanDimensionClient.fetchDimensionDetail}.
 *
 * <pre>
 *   for each dimName in candidates.parallel():
 *       json = client.fetchDimensionDetail(tenant, dimName, null, null)
 *       if data exists: results.put(dimName, data) else failures.add(dimName)
 *   return Result(results, failures)
 * </pre>
 *
 * <p>Failure-tolerant: a dim whose fetch throws, reports {@code success=false}
 * or returns no data object is dropped from {@code Result.detailByName}; its
 * name lands in {@code failures}. Always processes the whole input list
 * (no early termination).</p>
 */
@Service
public class DimensionDetailFetcher {

    private static final Logger log = LoggerFactory.getLogger(DimensionDetailFetcher.class);
    /**
     * The counter is static, so thread names stay unique even if several fetchers exist.
     */
    private static final AtomicLong COUNTER = new AtomicLong();

    private final CanDimensionClient client;
    private final ExecutorService executor;

    public DimensionDetailFetcher(CanDimensionClient client, GatewayProperties props) {
        this.client = client;
        // The pool is clamped to at least one thread. A configured value of 0 or less would make
        // newFixedThreadPool throw.
        int concurrency = Math.max(1, props.getCache().getSampleConcurrency());
        ThreadFactory tf = r -> {
            Thread t = new Thread(r, "dim-detail-fetch-" + COUNTER.incrementAndGet());
            // Daemon threads do not keep the JVM alive if shutdown is never called.
            t.setDaemon(true);
            return t;
        };
        this.executor = Executors.newFixedThreadPool(concurrency, tf);
    }

    @PreDestroy
    public void shutdown() {
        log.info("Shutting down DimensionDetailFetcher executor");
        executor.shutdown();
        try {
            // Running fetches get up to 5 seconds to finish, then they are interrupted.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) executor.shutdownNow();
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // This restores the interrupt flag that awaitTermination cleared.
            Thread.currentThread().interrupt();
        }
    }

    /** Outcome of one batch run. */
    public record Result(Map<String, JsonNode> detailByName, List<String> failures) {}

    /**
     * Fetch dimension detail JSON for every {@code dimName} in
     * {@code dimNames} concurrently. Returns map (dimName → data JsonNode)
     * for successes, plus the list of names that failed (exception,
     * unsuccessful response, missing data block).
     *
     * @param tenant   tenant to fetch under
     * @param dimNames candidate names; null or empty yields an empty result
     */
    public Result fetchAll(TenantConfig tenant, Collection<String> dimNames) {
        if (dimNames == null || dimNames.isEmpty()) {
            return new Result(Map.of(), List.of());
        }
        // Worker threads write to these concurrently, so both collections must be thread-safe.
        Map<String, JsonNode> ok = new ConcurrentHashMap<>();
        List<String> failed = Collections.synchronizedList(new ArrayList<>());

        List<CompletableFuture<Void>> futures = dimNames.stream()
                .map(name -> CompletableFuture.runAsync(() -> {
                    try {
                        JsonNode resp = client.fetchDimensionDetail(tenant, name, null, null);
                        // A response without a "success" field counts as successful. Only an
                        // explicit false is treated as a failure.
                        if (resp == null || !resp.path("success").asBoolean(true)) {
                            failed.add(name);
                            return;
                        }
                        JsonNode data = resp.get("data");
                        if (data == null || !data.isObject() || data.isEmpty()) {
                            failed.add(name);
                            return;
                        }
                        ok.put(name, data);
                    } catch (Exception e) {
                        log.warn("dim detail fetch failed [tenant={} dim={}]: {}",
                                tenant.getId(), name, e.getMessage());
                        failed.add(name);
                    }
                }, executor))
                .toList();

        // This blocks the calling thread until every fetch has finished.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        // Failures are listed in completion order, not input order. Data nodes put in the map are
        // never null, which Map.copyOf requires.
        return new Result(Map.copyOf(ok), List.copyOf(failed));
    }
}
