/*
 * Keeps one Hikari connection pool per tenant. Each pool is built lazily from the tenant's stored
 * JDBC config and handed out through getConnection. Pools live in a concurrent map keyed by tenant
 * id. Tenants whose config yields no pool go into a negative cache, so later calls return null
 * without reading the repository again. invalidate drops the pool and the negative entry for one
 * tenant, evictIdle closes pools not used within a timeout, and clearAll empties both. The
 * invalidation epoch stops a creation failure that raced with invalidate, or a failed pool start,
 * from being cached as unconfigured.
 */
package com.renvanex.gateway.jdbc.service;

import com.renvanex.gateway.jdbc.cip.EngineTypeMapper;
import com.renvanex.gateway.jdbc.repository.JdbcConfigRepository;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.pool.HikariPool;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 租户级 JDBC 连接池注册表。
 * <p>连接池生命周期管理：创建、缓存、淘汰、关闭。</p>
 */
class JdbcPoolRegistry {

    /**
     * Pairs a pool with its last access time in epoch milliseconds. lastAccess is volatile because
     * getConnection writes it while evictIdle's first check reads it without a lock.
     */
    static class PoolEntry {
        final HikariDataSource ds;
        volatile long lastAccess;

        PoolEntry(HikariDataSource ds) {
            this.ds = ds;
            this.lastAccess = System.currentTimeMillis();
        }
    }

    private static final Logger log = LoggerFactory.getLogger(JdbcPoolRegistry.class);
    /**
     * Used whenever the tenant config has no numeric maxPoolSize.
     */
    private static final int DEFAULT_MAX_POOL_SIZE = 5;

    private final JdbcConfigRepository repo;
    private final EngineTypeMapper mapper;
    private final JdbcPasswordCipher passwordCipher;
    private final ConcurrentHashMap<String, PoolEntry> pools = new ConcurrentHashMap<>();
    /**
     * Tenant ids with no usable config. getConnection returns null for them at once until
     * invalidate or clearAll removes them.
     */
    private final Set<String> unconfigured = ConcurrentHashMap.newKeySet();
    /**
     * Bumped by every invalidate and by every pool start that could not reach the database.
     * getConnection compares it before and after creating a pool to
     * spot a concurrent config change.
     */
    private final AtomicLong invalidationEpoch = new AtomicLong();

    JdbcPoolRegistry(JdbcConfigRepository repo, EngineTypeMapper mapper,
                     JdbcPasswordCipher passwordCipher) {
        this.repo = repo;
        this.mapper = mapper;
        this.passwordCipher = passwordCipher;
    }

    /**
     * Returns a borrowed pooled connection, or null when no pool can be built or borrowing fails.
     */
    Connection getConnection(String tenantId) {
        if (unconfigured.contains(tenantId)) return null;
        // Read before compute so the value can be compared afterwards. For example, beforeEpoch is
        // 3 and invalidate runs during createPool, moving the epoch to 4; the null result is then
        // not cached, and the next call reads the new config.
        long beforeEpoch = invalidationEpoch.get();
        // compute runs createPool under the map's per-key lock, so concurrent callers for the same
        // tenant build at most one pool. A null result leaves no mapping.
        PoolEntry entry = pools.compute(tenantId, (k, e) -> {
            PoolEntry current = e != null ? e : createPool(k);
            // Refreshed before borrowing, inside the map's per-key computation, so evictIdle cannot
            // take a pool in active use as idle.
            if (current != null) current.lastAccess = System.currentTimeMillis();
            return current;
        });
        if (entry == null) {
            if (invalidationEpoch.get() == beforeEpoch) {
                unconfigured.add(tenantId);
            }
            return null;
        }
        try {
            // With the 5 s connection timeout set in createPool, a pool that cannot supply a
            // connection throws here after about 5 s.
            return entry.ds.getConnection();
        } catch (Exception e) {
            log.warn("Get conn failed for tenant {}: {}", tenantId, e.getMessage());
            return null;
        }
    }

    void invalidate(String tenantId) {
        // The epoch is bumped before the negative entry is cleared, so a getConnection that is
        // just finishing with a null cannot re-add the tenant afterwards.
        invalidationEpoch.incrementAndGet();
        unconfigured.remove(tenantId);
        PoolEntry entry = pools.remove(tenantId);
        if (entry != null) {
            close(entry.ds);
        }
    }

    /**
     * Closes pools idle for strictly more than idleTimeoutMs. For example, with a timeout of
     * 600000 a pool last used 700000 ms ago is closed, and one used exactly 600000 ms ago stays.
     */
    void evictIdle(long idleTimeoutMs) {
        long now = System.currentTimeMillis();
        // ConcurrentHashMap.forEach is weakly consistent, so pools added or removed during the
        // sweep may or may not be visited.
        pools.forEach((tenantId, entry) -> {
            if (now - entry.lastAccess > idleTimeoutMs) {
                // Removed only while the same entry is still mapped and still idle, so a pool that
                // was refreshed or replaced meanwhile stays open, and each pool is closed once here.
                PoolEntry[] taken = new PoolEntry[1];
                pools.computeIfPresent(tenantId, (k, e) -> {
                    if (e == entry && now - e.lastAccess > idleTimeoutMs) {
                        taken[0] = e;
                        return null;
                    }
                    return e;
                });
                PoolEntry removed = taken[0];
                if (removed != null) {
                    close(removed.ds);
                    log.info("Evicted idle JDBC pool for tenant {} (idle {}ms)", tenantId, now - removed.lastAccess);
                }
            }
        });
    }

    /**
     * remove(k, v) succeeds only while k still maps to the pool seen here. A pool that a
     * concurrent getConnection put in its place stays mapped and open.
     */
    void clearAll() {
        pools.forEach((k, v) -> {
            if (pools.remove(k, v)) close(v.ds);
        });
        unconfigured.clear();
    }

    /**
     * Returns null when there is no config row, the url is blank, the engine is unsupported, or
     * setup inside the try fails; otherwise it returns a started pool.
     */
    private PoolEntry createPool(String tenantId) {
        Map<String, Object> raw = repo.findByTenantId(tenantId);
        // Every null return below makes getConnection mark the tenant unconfigured, except a pool
        // start that could not reach the database.
        if (raw == null) return null;

        // Decrypts into a copy, so the map returned by the repository is left unchanged.
        Map<String, Object> cfg = decrypt(raw);
        String url = (String) cfg.get("url");
        String engineType = (String) cfg.get("engineType");
        if (url == null || url.isBlank()) return null;

        // The mapper turns the stored url and engine type into a supported flag, a driver class
        // and the JDBC URL used below.
        EngineTypeMapper.Rewrite rewritten = mapper.rewrite(url, engineType, null);
        if (!rewritten.supported()) return null;

        // Only a Number counts. For example, 10L or 10.7 become 10, while a string such as "10" or
        // a missing key gives 5.
        int maxPool = cfg.get("maxPoolSize") instanceof Number n ? n.intValue() : DEFAULT_MAX_POOL_SIZE;
        try {
            // Loads the driver class up front, so a missing driver throws ClassNotFoundException
            // into the generic catch below.
            Class.forName(rewritten.driverClass());

            HikariConfig hc = new HikariConfig();
            hc.setJdbcUrl(rewritten.jdbcUrl());
            String username = mapper.effectiveUsername(engineType, (String) cfg.get("username"));
            String password = (String) cfg.get("password");
            // Databricks engines get their credentials as data-source properties built by the
            // mapper, instead of the pool's username and password.
            if (mapper.isDatabricks(engineType)) {
                mapper.connectionProperties(engineType, username, password)
                        .forEach((k, v) -> hc.addDataSourceProperty((String) k, v));
            } else {
                // A null username or password is sent as an empty string.
                hc.setUsername(username != null ? username : "");
                hc.setPassword(password != null ? password : "");
            }
            hc.setMaximumPoolSize(maxPool);
            // Keeps at least one idle connection, retires extra idle ones after 5 min, waits at
            // most 5 s to borrow, and replaces connections after 30 min.
            hc.setMinimumIdle(1);
            hc.setIdleTimeout(300_000);
            hc.setConnectionTimeout(5_000);
            hc.setMaxLifetime(1_800_000);
            hc.setPoolName("can-jdbc-" + tenantId);

            // Creating the data source from a config starts the pool immediately, so an
            // unreachable database surfaces here as PoolInitializationException.
            HikariDataSource ds = new HikariDataSource(hc);
            log.info("JDBC pool created for tenant {}: engineType={}, url={}",
                    tenantId, engineType, rewritten.jdbcUrl());
            return new PoolEntry(ds);
        } catch (HikariPool.PoolInitializationException e) {
            log.error("Failed to start JDBC pool for tenant {}: {}", tenantId, e.getMessage());
            // Keeps getConnection from caching the tenant as unconfigured, so a later call retries.
            invalidationEpoch.incrementAndGet();
            return null;
        } catch (Exception e) {
            log.error("Failed to create JDBC pool for tenant {}: {}", tenantId, e.getMessage());
            return null;
        }
    }

    /**
     * Only the password value is decrypted; every other key is copied as is.
     */
    private Map<String, Object> decrypt(Map<String, Object> raw) {
        Map<String, Object> copy = new LinkedHashMap<>(raw);
        if (copy.get("password") != null) {
            copy.put("password", passwordCipher.decrypt((String) copy.get("password")));
        }
        return copy;
    }

    /**
     * Does nothing for a null or already closed pool, and ignores errors thrown while closing.
     */
    private void close(HikariDataSource ds) {
        if (ds != null && !ds.isClosed()) {
            try { ds.close(); } catch (Exception ignored) {}
        }
    }
}
