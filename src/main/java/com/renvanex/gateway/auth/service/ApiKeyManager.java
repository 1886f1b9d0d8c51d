/*
 * Authenticates API keys and tracks their use, with two stores behind one lookup. validateKey
 * checks the api_keys table first and only then the in-memory platformKeys map. cachePlatformKey
 * fills that map once a platform key's owner is known, and entries expire by age when looked up.
 * recordUsage and recordUidUsage swallow failures, so counting cannot fail a request. createKey,
 * updateKey and deleteKey maintain api_keys rows and leave the platform cache alone.
 */
package com.renvanex.gateway.auth.service;

import com.renvanex.gateway.auth.model.ApiKeyInfo;
import com.renvanex.gateway.auth.repository.CanAuthUsageRepository;
import com.renvanex.gateway.shared.exception.DuplicateResourceException;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * API key 管理：网关 key 存于 {@code api_keys} 表；CAN 平台 key 解析后在内存中缓存 10 分钟，
 * 其调用统计写入 {@code can_auth_usage}。
 */
@Service
public class ApiKeyManager {

    private static final Logger log = LoggerFactory.getLogger(ApiKeyManager.class);

    /** 平台 key 缓存有效期（毫秒）。 */
    private static final long PLATFORM_KEY_TTL_MS = 10 * 60 * 1000L;

    private static final String SELECT_COLUMNS = "SELECT id, name, api_key, active, can_manage_keys, tenant_id, "
            + "created_at, last_used_at, call_count FROM api_keys";

    /**
     * Never sets canPlatformKey, so every mapped row counts as a gateway key in recordUsage.
     */
    private static final RowMapper<ApiKeyInfo> ROW_MAPPER = (rs, n) -> {
        ApiKeyInfo info = new ApiKeyInfo();
        info.setId(rs.getString("id"));
        info.setName(rs.getString("name"));
        info.setKey(rs.getString("api_key"));
        info.setActive(rs.getBoolean("active"));
        info.setCanManageKeys(rs.getBoolean("can_manage_keys"));
        info.setTenantId(rs.getString("tenant_id"));
        info.setCreatedAt(rs.getLong("created_at"));
        // getLong returns 0 for SQL NULL; wasNull keeps "never used" as null.
        long lastUsedAt = rs.getLong("last_used_at");
        info.setLastUsedAt(rs.wasNull() ? null : lastUsedAt);
        info.setCallCount(rs.getLong("call_count"));
        return info;
    };

    private final JdbcTemplate jdbc;
    private final CanAuthUsageRepository canAuthUsageRepository;
    private final SecureRandom random = new SecureRandom();
    /** 平台 key → 缓存项；createdAt 为缓存时间。 */
    private final Map<String, ApiKeyInfo> platformKeys = new ConcurrentHashMap<>();

    public ApiKeyManager(JdbcTemplate jdbc, CanAuthUsageRepository canAuthUsageRepository) {
        this.jdbc = jdbc;
        this.canAuthUsageRepository = canAuthUsageRepository;
    }

    /**
     * 校验 key：启用中的网关 key → 其信息；否则未过期的平台 key 缓存项；否则 null。
     */
    public ApiKeyInfo validateKey(String key) {
        if (key == null || key.isBlank()) return null;
        // Inactive rows are excluded in SQL, so a disabled gateway key falls through to the
        // platform cache lookup.
        List<ApiKeyInfo> rows = jdbc.query(SELECT_COLUMNS + " WHERE api_key = ? AND active = TRUE", ROW_MAPPER, key);
        // A gateway key wins over a cached platform entry holding the same string.
        if (!rows.isEmpty()) return rows.get(0);
        ApiKeyInfo cached = platformKeys.get(key);
        if (cached == null) return null;
        // Age is measured from the cache time, not from last use, so a busy key still expires.
        // Example: an entry cached at 1000 and checked at 601000 gives 600000 ≥ TTL, so it is
        // dropped.
        if (System.currentTimeMillis() - cached.getCreatedAt() >= PLATFORM_KEY_TTL_MS) {
            // Two-argument remove deletes only if the map still holds this exact entry, so a fresh
            // entry put by a concurrent cachePlatformKey survives.
            platformKeys.remove(key, cached);
            return null;
        }
        return cached;
    }

    /** 缓存一个已解析归属的 CAN 平台 key（10 分钟）。 */
    public ApiKeyInfo cachePlatformKey(String key, String tenantId, String name) {
        ApiKeyInfo info = new ApiKeyInfo();
        info.setName(name);
        info.setKey(key);
        info.setActive(true);
        info.setCanPlatformKey(true);
        info.setTenantId(tenantId);
        info.setCreatedAt(System.currentTimeMillis());
        // Replaces any earlier entry for the key, which restarts its 10-minute window; in this
        // class entries leave the map only through validateKey's expiry path.
        platformKeys.put(key, info);
        return info;
    }

    /** 记一次 key 使用；失败只记日志。 */
    public void recordUsage(ApiKeyInfo info) {
        long now = System.currentTimeMillis();
        try {
            // Platform entries have no id, so their counts go to can_auth_usage, keyed by tenant
            // and by the key string itself.
            if (info.isCanPlatformKey()) {
                canAuthUsageRepository.recordUse("APIKEY", info.getTenantId(), info.getKey(), info.getName(), now);
            } else {
                jdbc.update("UPDATE api_keys SET call_count = call_count + 1, last_used_at = ? WHERE id = ?",
                        now, info.getId());
            }
        } catch (Exception e) {
            // Catching Exception keeps a failed counter update from reaching the caller; only the
            // tenant and the error message are logged, never the key.
            log.warn("Failed to record API key usage (tenant={}): {}", info.getTenantId(), e.getMessage());
        }
    }

    /** 记一次 UID 模式使用；失败只记日志。 */
    public void recordUidUsage(String tenantId, String uid) {
        try {
            // Name is null, so repeated UID calls keep whatever name the row already has.
            canAuthUsageRepository.recordUse("UID", tenantId, uid, null, System.currentTimeMillis());
        } catch (Exception e) {
            log.warn("Failed to record UID usage (tenant={}): {}", tenantId, e.getMessage());
        }
    }

    /** 全部网关 key（不含平台 key），按创建时间排序。 */
    public List<ApiKeyInfo> listKeys() {
        return jdbc.query(SELECT_COLUMNS + " ORDER BY created_at", ROW_MAPPER);
    }

    /**
     * 新建网关 key：key = "gw_" + 32 位小写十六进制随机串。
     *
     * @throws DuplicateResourceException 名称已存在
     */
    public ApiKeyInfo createKey(String name, boolean canManageKeys, String tenantId) {
        // 16 random bytes format as 32 hex characters, so every generated key is 35 characters
        // long including the prefix.
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        ApiKeyInfo info = new ApiKeyInfo();
        info.setId(UUID.randomUUID().toString());
        info.setName(name);
        info.setKey("gw_" + HexFormat.of().formatHex(bytes));
        info.setActive(true);
        info.setCanManageKeys(canManageKeys);
        info.setTenantId(tenantId);
        info.setCreatedAt(System.currentTimeMillis());
        try {
            jdbc.update("""
                    INSERT INTO api_keys (id, name, api_key, active, can_manage_keys, tenant_id, \
                      created_at, last_used_at, call_count) \
                    VALUES (?, ?, ?, ?, ?, ?, ?, NULL, 0)""",
                    info.getId(), info.getName(), info.getKey(), info.isActive(), info.isCanManageKeys(),
                    info.getTenantId(), info.getCreatedAt());
        } catch (DuplicateKeyException e) {
            // Every DuplicateKeyException from this insert is reported as a name clash, whichever
            // unique constraint raised it.
            throw new DuplicateResourceException("API key name already exists: " + name);
        }
        return info;
    }

    /**
     * 更新网关 key；参数为 null 表示不改。
     *
     * @return 更新后重新读取的行；id 不存在返回 null
     */
    public ApiKeyInfo updateKey(String id, Boolean active, Boolean canManageKeys, String tenantId) {
        // The current row supplies values for null arguments, because the UPDATE always writes all
        // three columns. Example: active false with the other two null keeps can_manage_keys and
        // tenant_id as stored.
        ApiKeyInfo current = findById(id);
        if (current == null) return null;
        jdbc.update("UPDATE api_keys SET active = ?, can_manage_keys = ?, tenant_id = ? WHERE id = ?",
                active != null ? active : current.isActive(),
                canManageKeys != null ? canManageKeys : current.isCanManageKeys(),
                tenantId != null ? tenantId : current.getTenantId(),
                id);
        // Re-read so the result reflects the stored row; it is null if the row was deleted between
        // the two statements.
        return findById(id);
    }

    /** 删除网关 key；不存在返回 false。 */
    public boolean deleteKey(String id) {
        // Only the api_keys row is removed; the platform cache is not touched.
        return jdbc.update("DELETE FROM api_keys WHERE id = ?", id) > 0;
    }

    private ApiKeyInfo findById(String id) {
        List<ApiKeyInfo> rows = jdbc.query(SELECT_COLUMNS + " WHERE id = ?", ROW_MAPPER, id);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
