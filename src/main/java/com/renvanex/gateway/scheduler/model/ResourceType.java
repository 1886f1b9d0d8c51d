/*
 * Tags each sync_history_delta row as a metric or a dimension change.
 */
package com.renvanex.gateway.scheduler.model;

/** sync_history_delta 的资源类型 */
public enum ResourceType {
  METRIC,
  DIMENSION
}
