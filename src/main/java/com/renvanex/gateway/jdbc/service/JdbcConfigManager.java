/*
 * Manages per-tenant JDBC settings stored through JdbcConfigRepository, with the password kept
 * encrypted at rest. The Spring constructor builds its own cipher, connection tester and pool
 * registry, and the registry shares the repository and cipher. Readers decrypt on the way out, and
 * the masked view swaps the password for a fixed mask. saveConfig maps a returned mask back to the
 * stored password, re-encrypts it, saves, and invalidates the tenant's pool so the next
 * getConnection uses the new settings. Idle pools are evicted on a schedule, and all pools are
 * closed on shutdown.
 */
package com.renvanex.gateway.jdbc.service;

import com.renvanex.gateway.jdbc.cip.EngineTypeMapper;
import com.renvanex.gateway.jdbc.repository.JdbcConfigRepository;
import com.renvanex.gateway.shared.exception.GatewayInternalException;

import jakarta.annotation.PreDestroy;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * JDBC facade for config management and connection-pool access.
 */
@Component
public class JdbcConfigManager {

    private static final Logger log = LoggerFactory.getLogger(JdbcConfigManager.class);
    private static final String PASSWORD_MASK = "******";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long POOL_IDLE_TIMEOUT_MS = 30 * 60 * 1000; // 30 min
    /**
     * Matches the repository's insert default. It is returned only when the tenant has no row.
     */
    private static final int DEFAULT_MAX_ROWS = 1000;
    private static final int DEFAULT_QUERY_TIMEOUT_SECONDS = 30;

    /**
     * Field injection happens after the constructor runs. That is why the cipher reads this value
     * through a lambda rather than capturing it at construction.
     */
    @Value("${gateway.admin.secret}")
    private String encryptionSecret;

    private final JdbcConfigRepository repo;
    private final EngineTypeMapper mapper;
    private final JdbcPasswordCipher passwordCipher;
    private final JdbcConnectionTester connectionTester;
    private final JdbcPoolRegistry poolRegistry;

    @Autowired
    public JdbcConfigManager(JdbcConfigRepository repo, EngineTypeMapper mapper) {
        this.repo = repo;
        this.mapper = mapper;
        // The supplier reads encryptionSecret each time a key is derived, so it sees the injected
        // value, or one set through setEncryptionSecret.
        this.passwordCipher = new JdbcPasswordCipher(() -> encryptionSecret);
        this.connectionTester = new JdbcConnectionTester(mapper);
        this.poolRegistry = new JdbcPoolRegistry(repo, mapper, passwordCipher);
    }

    /**
     * Lets the collaborators be passed in directly instead of being built from repo and mapper.
     */
    JdbcConfigManager(JdbcConfigRepository repo,
                      EngineTypeMapper mapper,
                      JdbcPasswordCipher passwordCipher,
                      JdbcConnectionTester connectionTester,
                      JdbcPoolRegistry poolRegistry) {
        this.repo = repo;
        this.mapper = mapper;
        this.passwordCipher = passwordCipher;
        this.connectionTester = connectionTester;
        this.poolRegistry = poolRegistry;
    }

    void setEncryptionSecret(String secret) {
        this.encryptionSecret = secret;
    }

    @PreDestroy
    public void destroy() {
        poolRegistry.clearAll();
        log.info("All JDBC connection pools closed");
    }

    /**
     * Uses lenient decryption, so an undecryptable value is still present and still gets masked.
     * The "supported" flag reflects whether the mapper accepts the stored engine type.
     */
    public Map<String, Object> getConfigMasked(String tenantId) {
        Map<String, Object> raw = repo.findByTenantId(tenantId);
        if (raw == null) return null;

        Map<String, Object> cfg = decrypt(raw);
        if (cfg.get("password") != null) {
            cfg.put("password", PASSWORD_MASK);
        }
        cfg.put("supported", mapper.isSupported((String) cfg.get("engineType")));
        return cfg;
    }

    /**
     * Unlike getConfigMasked, this returns the real password and fails loudly. Values without the
     * cipher prefix are returned as stored.
     */
    public Map<String, Object> getConfigDecryptedStrict(String tenantId) {
        Map<String, Object> raw = repo.findByTenantId(tenantId);
        if (raw == null) return null;

        Map<String, Object> cfg = new LinkedHashMap<String, Object>(raw);
        if (cfg.get("password") != null) {
            cfg.put("password", decryptStrict((String) cfg.get("password")));
        }
        return cfg;
    }

    public Map<String, Object> saveConfig(String tenantId, Map<String, Object> body) {
        Map<String, Object> working = new LinkedHashMap<String, Object>(body);
        String pwd = (String) working.get("password");
        // A client echoing the mask back unchanged means "keep the current password". The stored
        // value is decrypted here and re-encrypted below with a fresh IV. If nothing is stored,
        // the password becomes null.
        if (PASSWORD_MASK.equals(pwd)) {
            Map<String, Object> existing = repo.findByTenantId(tenantId);
            if (existing != null && existing.get("password") != null) {
                working.put("password", passwordCipher.decrypt((String) existing.get("password")));
            } else {
                working.put("password", null);
            }
        }

        Map<String, Object> toStore = new LinkedHashMap<String, Object>(working);
        // A null password is stored as null. An empty string passes through encrypt unchanged.
        if (toStore.get("password") != null) {
            toStore.put("password", passwordCipher.encrypt((String) toStore.get("password")));
        }
        // Each save clears any earlier sync error.
        toStore.put("lastSyncError", null);

        repo.save(tenantId, toStore);
        // Must follow the save so a rebuilt pool reads the new row rather than the old one.
        poolRegistry.invalidate(tenantId);

        log.info("Saved JDBC config for tenant {}: engineType={}, url={}",
                tenantId, working.get("engineType"), working.get("url"));
        // Re-reads the stored row, so the caller sees what was persisted rather than the request
        // body.
        return getConfigMasked(tenantId);
    }

    /**
     * Checks only for a non-blank URL and a supported engine type. It does not check credentials
     * or reachability.
     */
    public boolean isUsable(String tenantId) {
        Map<String, Object> raw = repo.findByTenantId(tenantId);
        if (raw == null) return false;

        String url = (String) raw.get("url");
        String et = (String) raw.get("engineType");
        return url != null && !url.isBlank() && mapper.isSupported(et);
    }

    public int getMaxRows(String tenantId) {
        Map<String, Object> raw = repo.findByTenantId(tenantId);
        // A row always yields a boxed Integer here; SQL NULL arrives as 0. The default therefore
        // applies only when the tenant has no row.
        return (raw != null && raw.get("maxRows") instanceof Number n) ? n.intValue() : DEFAULT_MAX_ROWS;
    }

    public int getQueryTimeoutSeconds(String tenantId) {
        Map<String, Object> raw = repo.findByTenantId(tenantId);
        return (raw != null && raw.get("queryTimeoutSeconds") instanceof Number n)
                ? n.intValue()
                : DEFAULT_QUERY_TIMEOUT_SECONDS;
    }

    /**
     * Returns null on success, otherwise a message describing the first failure.
     */
    public String testConnection(String engineType, String url, String username, String password) {
        return connectionTester.testConnection(engineType, url, username, password);
    }

    public Connection getConnection(String tenantId) {
        return poolRegistry.getConnection(tenantId);
    }

    public void invalidatePool(String tenantId) {
        poolRegistry.invalidate(tenantId);
    }

    /**
     * The pool is dropped before the row, so no pool outlives its config.
     */
    public void clearConfig(String tenantId) {
        poolRegistry.invalidate(tenantId);
        repo.deleteByTenantId(tenantId);
        log.info("JDBC config cleared for tenant {}", tenantId);
    }

    /**
     * Lenient decryption: a value that fails to decrypt is returned as stored.
     */
    public String resolveSavedPassword(String tenantId) {
        if (tenantId == null) return null;
        Map<String, Object> raw = repo.findByTenantId(tenantId);
        if (raw != null && raw.get("password") != null) {
            return passwordCipher.decrypt((String) raw.get("password"));
        }
        return null;
    }

    /**
     * Runs every 5 minutes and closes pools idle longer than 30 minutes.
     */
    @Scheduled(fixedRate = 300_000) // 5 minutes
    public void evictIdlePools() {
        poolRegistry.evictIdle(POOL_IDLE_TIMEOUT_MS);
    }

    private Map<String, Object> decrypt(Map<String, Object> raw) {
        Map<String, Object> cfg = new LinkedHashMap<String, Object>(raw);
        if (cfg.get("password") != null) {
            cfg.put("password", passwordCipher.decrypt((String) cfg.get("password")));
        }
        return cfg;
    }

    /**
     * Turns any cipher failure, such as a wrong secret or a corrupted value, into
     * GatewayInternalException.
     */
    private String decryptStrict(String encrypted) {
        try {
            return passwordCipher.decryptStrict(encrypted);
        } catch (Exception e) {
            throw new GatewayInternalException("failed to decrypt jdbc password", e);
        }
    }
}
