/*
 * Spring component that owns the current database config. At startup it loads the config from
 * config/db-config.json, builds the semantic and cip connection pools from it, and then serves
 * connections. saveConfig and clearConfig change the config, the file and the pools together under
 * writeLock. Readers see the volatile config field without locking. Passwords are encrypted on
 * disk with a cipher keyed by the gateway.admin.secret property.
 */
package com.renvanex.gateway.can.service;

import com.renvanex.gateway.jdbc.service.JdbcPasswordCipher;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zaxxer.hikari.HikariDataSource;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DatabaseConfigManager {

    private static final Logger log = LoggerFactory.getLogger(DatabaseConfigManager.class);

    /**
     * Field injection happens after construction, so the cipher reads this value through a
     * supplier lambda at use time instead of capturing it in the constructor, when it is still
     * null.
     */
    @Value("${gateway.admin.secret}")
    private String encryptionSecret;

    private final Object writeLock = new Object();
    private final DatabaseConfigFileStore fileStore;
    private final JdbcPasswordCipher passwordCipher;
    private final CanDatabasePoolRegistry poolRegistry;

    /**
     * Volatile so getConfig sees the latest map swapped in by saveConfig or clearConfig; null
     * means no config is set.
     */
    private volatile Map<String, Object> config;

    @Autowired
    public DatabaseConfigManager(ObjectMapper objectMapper) {
        this.fileStore = new DatabaseConfigFileStore(objectMapper, defaultConfigFilePath());
        this.passwordCipher = new JdbcPasswordCipher(() -> encryptionSecret);
        this.poolRegistry = new CanDatabasePoolRegistry();
    }

    /**
     * Package-private constructor that takes its collaborators directly; encryptionSecret plays no
     * part on this path.
     */
    DatabaseConfigManager(DatabaseConfigFileStore fileStore, JdbcPasswordCipher passwordCipher,
                          CanDatabasePoolRegistry poolRegistry) {
        this.fileStore = fileStore;
        this.passwordCipher = passwordCipher;
        this.poolRegistry = poolRegistry;
    }

    /**
     * Runs after field injection, so encryptionSecret is already set when the password is
     * decrypted. Pools are built only when a host is present; a null load leaves config null.
     */
    @PostConstruct
    public void init() {
        config = fileStore.load(passwordCipher);
        if (config != null && config.get("host") != null) {
            poolRegistry.rebuild(config);
        }
    }

    @PreDestroy
    public void destroy() {
        poolRegistry.clear();
    }

    /**
     * Returns the live map, including the decrypted password and the timestamps, without copying
     * it.
     */
    public Map<String, Object> getConfig() {
        return config;
    }

    public Connection getConnection() {
        return poolRegistry.getSemanticConnection();
    }

    public Connection getCipConnection() {
        return poolRegistry.getCipConnection();
    }

    public HikariDataSource getCipDataSource() {
        return poolRegistry.getCipDataSource();
    }

    /**
     * Copies newConfig and stamps updatedAt with the current time. createdAt is kept from the
     * previous config when present, otherwise set to now. The new map is assigned before writing,
     * so a failed persist restores the old map and throws. Pools are rebuilt only after the file
     * is written, so a failure leaves the old pools running.
     */
    public Map<String, Object> saveConfig(Map<String, Object> newConfig) {
        synchronized (writeLock) {
            Map<String, Object> old = this.config;
            Map<String, Object> working = new LinkedHashMap<>(newConfig);
            working.put("updatedAt", System.currentTimeMillis());
            if (old != null && old.containsKey("createdAt")) {
                working.put("createdAt", old.get("createdAt"));
            } else {
                working.put("createdAt", System.currentTimeMillis());
            }
            this.config = working;

            if (!fileStore.persist(this.config, passwordCipher)) {
                this.config = old;
                throw new RuntimeException("Failed to persist database config, operation rolled back");
            }

            log.info("Saved database config: host={}, semanticDatabase={}, cipDatabase={}",
                    working.get("host"), working.get("semanticDatabase"), working.get("cipDatabase"));
            poolRegistry.rebuild(this.config);
            return this.config;
        }
    }

    /**
     * Returns null on success, or an error message: a fixed message when isValid(5) fails,
     * otherwise the exception's message, which may itself be null. It opens a one-off connection
     * and never touches the saved config or the pools.
     */
    public String testConnection(String dbType, String host, int port, String database,
                                  String username, String password) {
        String url = buildJdbcUrl(dbType, host, port, database);
        log.info("Testing DB connection: url={}, user={}", url, username);
        try {
            // The PostgreSQL driver class is loaded explicitly only when dbType is PostgreSQL, in
            // any case; other types rely on DriverManager to find a driver for the URL.
            if ("PostgreSQL".equalsIgnoreCase(dbType)) {
                Class.forName("org.postgresql.Driver");
            }
            Properties props = new Properties();
            props.setProperty("user", username != null ? username : "");
            props.setProperty("password", password != null ? password : "");
            // connectTimeout and socketTimeout are PostgreSQL driver properties in seconds, so
            // connecting and each read stop after 10 s.
            props.setProperty("connectTimeout", "10");
            props.setProperty("socketTimeout", "10");
            try (Connection conn = DriverManager.getConnection(url, props)) {
                if (conn.isValid(5)) {
                    log.info("DB connection test successful: {}", url);
                    return null;
                } else {
                    return "Connection established but validation failed";
                }
            }
        } catch (Exception e) {
            log.warn("DB connection test failed: {} - {}", url, e.getMessage());
            return e.getMessage();
        }
    }

    public void clearConfig() {
        // Pools are closed and the in-memory config is dropped even if deleting the file fails. In
        // that case the old file is loaded again at the next startup.
        synchronized (writeLock) {
            poolRegistry.clear();
            this.config = null;
            if (fileStore.delete()) {
                log.info("Database config cleared");
            }
        }
    }

    private static String defaultConfigFilePath() {
        return new File("config", "db-config.json").getPath();
    }

    /**
     * Uses the same URL form as CanDatabasePoolRegistry, so a tested connection matches what the
     * pools will open.
     */
    private String buildJdbcUrl(String dbType, String host, int port, String database) {
        return "jdbc:postgresql://" + host + ":" + port + "/" + database + "?stringtype=unspecified";
    }
}
