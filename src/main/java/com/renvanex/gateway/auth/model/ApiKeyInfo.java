/*
 * Mutable bean for one API key. ApiKeyManager either maps it from an api_keys row or builds it in
 * cachePlatformKey for a CAN platform key. recordUsage branches on canPlatformKey to send the
 * usage count to api_keys by id or to can_auth_usage by tenant and key.
 */
package com.renvanex.gateway.auth.model;

/**
 * API key 信息。<p>
 *
 * 两类：
 * <ul>
 *   <li>网关 key：{@code api_keys} 表的一行，{@link #canPlatformKey} = false</li>
 *   <li>CAN 平台 key：内存缓存项，{@link #canPlatformKey} = true、{@link #active} = true、
 *       {@link #canManageKeys} = false、{@link #id} = null，{@link #createdAt} 为缓存时间</li>
 * </ul>
 */
public class ApiKeyInfo {

    /**
     * Used by recordUsage as the WHERE id = ? value for gateway keys; platform entries leave it
     * null.
     */
    private String id;
    private String name;
    private String key;
    /**
     * validateKey only returns database rows whose active column is TRUE.
     */
    private boolean active;
    private boolean canManageKeys;
    /**
     * ApiKeyManager's row mapper never sets this, so every instance read from api_keys keeps
     * false.
     */
    private boolean canPlatformKey;
    private String tenantId;
    /** epoch 毫秒。 */
    private long createdAt;
    /** epoch 毫秒；从未使用为 null。 */
    private Long lastUsedAt;
    /**
     * For platform entries this stays 0, because their calls are counted in can_auth_usage
     * instead.
     */
    private long callCount;

    public ApiKeyInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isCanManageKeys() {
        return canManageKeys;
    }

    public void setCanManageKeys(boolean canManageKeys) {
        this.canManageKeys = canManageKeys;
    }

    public boolean isCanPlatformKey() {
        return canPlatformKey;
    }

    public void setCanPlatformKey(boolean canPlatformKey) {
        this.canPlatformKey = canPlatformKey;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public Long getLastUsedAt() {
        return lastUsedAt;
    }

    public void setLastUsedAt(Long lastUsedAt) {
        this.lastUsedAt = lastUsedAt;
    }

    public long getCallCount() {
        return callCount;
    }

    public void setCallCount(long callCount) {
        this.callCount = callCount;
    }
}
