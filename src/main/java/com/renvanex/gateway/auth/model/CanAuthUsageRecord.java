/*
 * Read model for one can_auth_usage row, built by CanAuthUsageRepository's row mapper. Every field
 * except name is final, so name is the only value callers can change after loading.
 */
package com.renvanex.gateway.auth.model;

/**
 * {@code can_auth_usage} 表的一行：CAN 鉴权来源（平台 API key 或 UID）的调用统计。
 *
 * <p>{@link #authType} 为 "APIKEY" 或 "UID"；时间均为 epoch 毫秒。
 */
public class CanAuthUsageRecord {

    private final String authType;
    private final String tenantId;
    private final String authValue;
    /** 展示名；UID 行由管理接口用 CIP 用户名覆盖。 */
    private String name;
    /**
     * Incremented in the database by one per recordUse; the record holds the count as it was read.
     */
    private final long callCount;
    private final long lastUsedAt;
    /**
     * Written once, at INSERT time; later updates touch only call_count, last_used_at and name.
     */
    private final long firstSeenAt;

    public CanAuthUsageRecord(String authType, String tenantId, String authValue, String name,
                              long callCount, long lastUsedAt, long firstSeenAt) {
        this.authType = authType;
        this.tenantId = tenantId;
        this.authValue = authValue;
        this.name = name;
        this.callCount = callCount;
        this.lastUsedAt = lastUsedAt;
        this.firstSeenAt = firstSeenAt;
    }

    public String getAuthType() {
        return authType;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAuthValue() {
        return authValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCallCount() {
        return callCount;
    }

    public long getLastUsedAt() {
        return lastUsedAt;
    }

    public long getFirstSeenAt() {
        return firstSeenAt;
    }
}
