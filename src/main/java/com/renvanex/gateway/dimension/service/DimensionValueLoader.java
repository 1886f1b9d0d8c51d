/*
 * Loads a dimension's values from CanDimensionClient into the repository, and records a status row
 * with an expiry time. loadInternal shares one CompletableFuture per tenant|dim key through the
 * inflight map, so callers that arrive at the same time wait on the same asynchronous doLoad; each
 * caller waits up to the configured timeout and then removes the entry. doLoad fetches one value
 * more than the per-dimension cap to detect high cardinality. It stores the values as LOADED, an
 * empty list as NOT_RESOLVABLE, or writes FAILED with the shorter failure TTL.
 */
package com.renvanex.gateway.dimension.service;

import com.renvanex.gateway.can.client.CanDimensionClient;
import com.renvanex.gateway.config.GatewayProperties;
import com.renvanex.gateway.dimension.repository.DimensionValueRepository;
import com.renvanex.gateway.tenant.model.TenantConfig;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 维度值按需加载器。
 *
 * <p>同步加载 + 并发去重：
 * <ul>
 *   <li>同一 (tenant, dim) 同时只允许一个 in-flight 加载任务</li>
 *   <li>加载结果落表（LOADED / NOT_RESOLVABLE / FAILED），并记录 TTL 到期时间</li>
 *   <li>调用方调用 {@link #load} 会阻塞直到任务完成或超时</li>
 * </ul>
 */
@Component
public class DimensionValueLoader {

    private static final Logger log = LoggerFactory.getLogger(DimensionValueLoader.class);

    private final CanDimensionClient dimensionClient;
    private final DimensionValueRepository repository;
    private final GatewayProperties gatewayProperties;

    /** key = tenantId + "|" + dimName；value = 进行中的 Future */
    private final ConcurrentHashMap<String, CompletableFuture<LoadOutcome>> inflight = new ConcurrentHashMap<>();

    public DimensionValueLoader(CanDimensionClient dimensionClient,
                                DimensionValueRepository repository,
                                GatewayProperties gatewayProperties) {
        this.dimensionClient = dimensionClient;
        this.repository = repository;
        this.gatewayProperties = gatewayProperties;
    }

    public enum LoadOutcome {
        LOADED,
        NOT_RESOLVABLE,
        FAILED,          // 加载出错或超时，按失败 TTL 短期记录
        SKIPPED
    }

    /**
     * 同步触发加载（同一维度已有进行中的加载时，等待其结果）。
     */
    public LoadOutcome load(TenantConfig tenant, String dimName) {
        return loadInternal(tenant, dimName);
    }

    /**
     * 强制重新加载（忽略现有 LOADED 记录）。
     */
    public LoadOutcome reload(TenantConfig tenant, String dimName) {
        // Runs the same path as load: neither method reads stored metadata, so each one either
        // joins a load already in flight for the key or starts a new fetch.
        return loadInternal(tenant, dimName);
    }

    private LoadOutcome loadInternal(TenantConfig tenant, String dimName) {
        String key = tenant.getId() + "|" + dimName;
        // computeIfAbsent is atomic for the key, so only the first caller starts supplyAsync,
        // which runs on the common ForkJoinPool; later callers receive the same future.
        CompletableFuture<LoadOutcome> future = inflight.computeIfAbsent(key,
                k -> CompletableFuture.supplyAsync(() -> doLoad(tenant, dimName)));
        int timeout = gatewayProperties.getCache().getDimValues().getLoadTimeoutSeconds();
        try {
            return future.get(timeout, TimeUnit.SECONDS);
        } catch (TimeoutException te) {
            log.warn("Dimension load timeout [tenant={} dim={} timeoutSec={}]",
                    tenant.getId(), dimName, timeout);
            // Cancelling a CompletableFuture does not interrupt a doLoad that is already running,
            // so that load can still finish and overwrite the FAILED row written next.
            future.cancel(true);
            // A FAILED row with the failure TTL makes resolve leave this dimension out until the
            // row expires, instead of waiting on it again.
            persistMeta(tenant.getId(), dimName, "FAILED", null, null,
                    "Timeout after " + timeout + "s",
                    gatewayProperties.getCache().getDimValues().getFailedTtlMinutes() * 60_000L);
            return LoadOutcome.FAILED;
        } catch (Exception e) {
            log.warn("Dimension load failed [tenant={} dim={}]: {}",
                    tenant.getId(), dimName, e.getMessage());
            // Interruption or execution errors end up here without writing metadata; doLoad
            // catches its own exceptions and records them itself.
            return LoadOutcome.FAILED;
        } finally {
            // The two-argument remove deletes the entry only while it still maps to this future,
            // so a newer task for the same key is not dropped.
            inflight.remove(key, future);
        }
    }

    private LoadOutcome doLoad(TenantConfig tenant, String dimName) {
        int max = gatewayProperties.getCache().getDimValues().getMaxValuesPerDim();
        long failedTtlMs = gatewayProperties.getCache().getDimValues().getFailedTtlMinutes() * 60_000L;
        // Minutes and hours are converted to milliseconds; for example, 5 minutes is 300000 and 24
        // hours is 86400000.
        long okTtlMs = gatewayProperties.getCache().getDimValues().getTtlHours() * 3600_000L;
        try {
            // 拉 max+1 个：如果返回 > max，判定为高基数
            List<String> values = dimensionClient.fetchDimensionValues(tenant, dimName, max + 1, null, null);
            // A null reply is treated as no values and is stored as LOADED with a count of 0.
            if (values == null) values = List.of();
            // With max = 1000, up to 1001 values are requested: 1001 returned marks the dimension
            // NOT_RESOLVABLE, while exactly 1000 is LOADED.
            if (values.size() > max) {
                // 清掉旧数据，登记 NOT_RESOLVABLE
                repository.replaceValues(tenant.getId(), dimName, List.of());
                persistMeta(tenant.getId(), dimName, "NOT_RESOLVABLE", null, "over-" + max,
                        null, okTtlMs);
                log.info("Dimension marked NOT_RESOLVABLE [tenant={} dim={} returned={}]",
                        tenant.getId(), dimName, values.size());
                return LoadOutcome.NOT_RESOLVABLE;
            }
            repository.replaceValues(tenant.getId(), dimName, values);
            persistMeta(tenant.getId(), dimName, "LOADED", values.size(), null, null, okTtlMs);
            log.info("Dimension loaded [tenant={} dim={} count={}]", tenant.getId(), dimName, values.size());
            return LoadOutcome.LOADED;
        } catch (Exception e) {
            persistMeta(tenant.getId(), dimName, "FAILED", null, null,
                    truncate(e.getMessage(), 500), failedTtlMs);
            log.warn("Dimension load error [tenant={} dim={}]: {}", tenant.getId(), dimName, e.getMessage());
            return LoadOutcome.FAILED;
        }
    }

    private void persistMeta(String tenantId, String dimName, String status,
                             Integer valueCount, String cardHint, String err, long ttlMs) {
        // The expiry is this clock plus the TTL, and resolve compares it with its own
        // currentTimeMillis.
        long now = System.currentTimeMillis();
        repository.upsertMeta(new DimensionValueRepository.DimValueMeta(
                tenantId, dimName, status, valueCount, cardHint, now, now + ttlMs, err));
    }

    /**
     * Keeps the first n characters and passes null through.
     */
    private static String truncate(String s, int n) {
        if (s == null) return null;
        return s.length() <= n ? s : s.substring(0, n);
    }
}
