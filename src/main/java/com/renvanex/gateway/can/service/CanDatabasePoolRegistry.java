/*
 * Holds up to two HikariCP pools, semantic and cip, built from one config map. Both share host,
 * port and credentials, but each names its own database. rebuild first closes both existing pools,
 * then creates a pool only for each non-blank database name. The connection getters return null
 * instead of throwing when a pool is absent, closed or fails to lend a connection. rebuild and
 * clear have no locking of their own.
 */
package com.renvanex.gateway.can.service;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CanDatabasePoolRegistry {
    private static final Logger log = LoggerFactory.getLogger(CanDatabasePoolRegistry.class);

    /**
     * Volatile so that a getter on another thread sees a pool set or nulled by rebuild or clear.
     */
    private volatile HikariDataSource semanticDataSource;
    private volatile HikariDataSource cipDataSource;

    Connection getSemanticConnection() {
        return obtain(semanticDataSource, "semantic");
    }

    Connection getCipConnection() {
        return obtain(cipDataSource, "cip");
    }

    /**
     * Returns the pool itself, which may be null or closed, without the null-on-failure handling
     * that getCipConnection applies.
     */
    HikariDataSource getCipDataSource() {
        return cipDataSource;
    }

    /**
     * Existing pools are closed first, so a null or host-less config leaves both pools null. port
     * falls back to 5432 when it is missing or not a Number; a string "5433", for example, is
     * ignored and 5432 is used. A non-String host, username or database value throws
     * ClassCastException after the old pools are already closed.
     */
    void rebuild(Map<String, Object> config) {
        clear();
        if (config == null || config.get("host") == null) return;
        String host = (String) config.get("host");
        int port = config.get("port") instanceof Number ? ((Number) config.get("port")).intValue() : 5432;
        String username = (String) config.get("username");
        String password = (String) config.get("password");
        String dbType = (String) config.getOrDefault("dbType", "PostgreSQL");
        String semanticDb = (String) config.get("semanticDatabase");
        String cipDb = (String) config.get("cipDatabase");
        if (semanticDb != null && !semanticDb.isBlank()) {
            semanticDataSource = buildPool(dbType, host, port, semanticDb, username, password, "can-gateway-db");
        }
        if (cipDb != null && !cipDb.isBlank()) {
            cipDataSource = buildPool(dbType, host, port, cipDb, username, password, "can-cip-db");
        }
    }

    void clear() {
        closeSemantic();
        closeCip();
    }

    /**
     * Returns null when the pool was never built or is closed. A failure while borrowing is logged
     * and also becomes null, so callers must null-check the result.
     */
    private Connection obtain(HikariDataSource dataSource, String name) {
        if (dataSource == null || dataSource.isClosed()) return null;
        try {
            return dataSource.getConnection();
        } catch (Exception e) {
            log.warn("Failed to get {} connection: {}", name, e.getMessage());
            return null;
        }
    }

    /**
     * Builds a pool of at most 5 connections with at least 1 idle. Idle connections retire after
     * 300000 ms (5 min), a borrow waits up to 5000 ms, and each connection lives at most 1800000
     * ms (30 min). If construction throws, the error is logged and null is returned, leaving that
     * pool absent.
     */
    private HikariDataSource buildPool(String dbType, String host, int port, String database,
                                       String username, String password, String poolName) {
        try {
            HikariConfig hikariConfig = new HikariConfig();
            hikariConfig.setJdbcUrl(buildJdbcUrl(dbType, host, port, database));
            hikariConfig.setUsername(username != null ? username : "");
            hikariConfig.setPassword(password != null ? password : "");
            hikariConfig.setMaximumPoolSize(5);
            hikariConfig.setMinimumIdle(1);
            hikariConfig.setIdleTimeout(300_000);
            hikariConfig.setConnectionTimeout(5_000);
            hikariConfig.setMaxLifetime(1_800_000);
            hikariConfig.setPoolName(poolName);
            HikariDataSource dataSource = new HikariDataSource(hikariConfig);
            log.info("Database connection pool created: {}:{}/{} (pool={})", host, port, database, poolName);
            return dataSource;
        } catch (Exception e) {
            log.error("Failed to create database connection pool {}: {}", poolName, e.getMessage());
            return null;
        }
    }

    private void closeSemantic() {
        // The field is read once into a local so the check and the close act on the same pool. The
        // field is nulled even when the pool was already closed.
        HikariDataSource dataSource = semanticDataSource;
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            log.info("Database connection pool closed");
        }
        semanticDataSource = null;
    }

    private void closeCip() {
        HikariDataSource dataSource = cipDataSource;
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            log.info("CIP connection pool closed");
        }
        cipDataSource = null;
    }

    private String buildJdbcUrl(String dbType, String host, int port, String database) {
        // stringtype=unspecified makes the PostgreSQL driver send string parameters untyped, so
        // the server infers their types.
        return "jdbc:postgresql://" + host + ":" + port + "/" + database + "?stringtype=unspecified";
    }
}
