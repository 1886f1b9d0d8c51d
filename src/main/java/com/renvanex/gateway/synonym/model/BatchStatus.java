/*
 * States a batch passes through, from queued to a terminal outcome.
 */
package com.renvanex.gateway.synonym.model;

/** 单批次生命周期状态：PENDING → RUNNING → SUCCESS/FAILED。 */
public enum BatchStatus {
    PENDING,
    RUNNING,
    SUCCESS,
    FAILED
}
