/*
 * Holds one batch of metric or dimension inputs for synonym generation, together with its changing
 * progress state. The factories copy the input list and fill exactly one of the two input lists
 * according to entityType; the other stays null. A worker either sets fields one at a time or
 * hands a BatchResult to applyResult, while readers poll the volatile getters. Each field is
 * written separately, so a reader can see some fields already updated and others not yet.
 */
package com.renvanex.gateway.synonym.model;

import com.renvanex.gateway.llm.client.LlmClient;
import com.renvanex.gateway.synonym.repository.SynonymRepository;

import java.util.List;

/**
 * 单批次：{@code entityType} 决定持有哪一组输入；可变状态字段均为 volatile，
 * 可逐项设置或通过 {@link #applyResult(BatchResult)} 批量应用结果。
 *
 * <p>由两条途径创建：{@link #ofMetrics(int, List)} / {@link #ofDimensions(int, List)}；
 * 构造函数私有。
 *
 * <p>状态字段 volatile：写线程与读线程不同，进度显示近实时即可。
 */
public final class SynonymBatch {
    public static final String METRIC = "METRIC";
    public static final String DIMENSION = "DIMENSION";

    private final int index;
    private final String entityType;

    /** 仅当 entityType = METRIC 时非 null。 */
    private final List<LlmClient.MetricInput> metricInputs;

    /** 仅当 entityType = DIMENSION 时非 null。 */
    private final List<LlmClient.DimensionInput> dimensionInputs;

    /**
     * Each batch starts PENDING with no groups, no error, and zero attempts and cost.
     */
    private volatile BatchStatus status = BatchStatus.PENDING;
    private volatile List<SynonymRepository.SynonymRecord> groups = List.of();
    private volatile String errorMessage = null;
    private volatile int attempts = 0;
    private volatile long costMs = 0L;

    /** 本批 LLM 输出是否被截断。 */
    private volatile boolean truncated = false;

    private SynonymBatch(
            int index,
            String entityType,
            List<LlmClient.MetricInput> metricInputs,
            List<LlmClient.DimensionInput> dimensionInputs) {
        this.index = index;
        this.entityType = entityType;
        this.metricInputs = metricInputs;
        this.dimensionInputs = dimensionInputs;
    }

    public static SynonymBatch ofMetrics(int index, List<LlmClient.MetricInput> metrics) {
        // List.copyOf takes an immutable snapshot and throws NullPointerException on a null list
        // or a null element, so later changes to the caller's list do not reach the batch.
        return new SynonymBatch(index, METRIC, List.copyOf(metrics), null);
    }

    public static SynonymBatch ofDimensions(int index, List<LlmClient.DimensionInput> dimensions) {
        return new SynonymBatch(index, DIMENSION, null, List.copyOf(dimensions));
    }

    public int getIndex() { return index; }
    public String getEntityType() { return entityType; }
    /**
     * Returns the same list as getMetricInputs, which is null for a DIMENSION batch.
     */
    public List<LlmClient.MetricInput> getMetrics() { return metricInputs; }
    public List<LlmClient.MetricInput> getMetricInputs() { return metricInputs; }
    public List<LlmClient.DimensionInput> getDimensionInputs() { return dimensionInputs; }
    public BatchStatus getStatus() { return status; }
    public List<SynonymRepository.SynonymRecord> getGroups() { return groups; }
    public String getErrorMessage() { return errorMessage; }
    public int getAttempts() { return attempts; }
    public long getCostMs() { return costMs; }
    public boolean isTruncated() { return truncated; }

    public void setStatus(BatchStatus s) { this.status = s; }
    public void setGroups(List<SynonymRepository.SynonymRecord> g) { this.groups = g; }
    public void setErrorMessage(String e) { this.errorMessage = e; }
    public void setAttempts(int a) { this.attempts = a; }
    public void setCostMs(long c) { this.costMs = c; }

    /** 把一次批次执行的结果批量写入本批。 */
    public void applyResult(BatchResult r) {
        // attempts, costMs and truncated are copied for both outcomes, so progress shows them even
        // when the batch failed.
        this.attempts = r.attempts();
        this.costMs = r.costMs();
        this.truncated = r.truncated();
        if (r.isSuccess()) {
            this.status = BatchStatus.SUCCESS;
            this.groups = r.groups();
            this.errorMessage = null;
        } else {
            // A failure replaces groups with an empty list, so groups from an earlier successful
            // apply are no longer counted.
            this.status = BatchStatus.FAILED;
            this.groups = List.of();
            this.errorMessage = r.errorMessage();
        }
    }
}
