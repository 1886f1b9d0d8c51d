/*
 * The kind of change recorded in each sync_history_delta row.
 */
package com.renvanex.gateway.scheduler.model;

/** sync_history_delta 的变更类型 */
public enum SyncChangeType {
  ADDED,
  REMOVED,
  UPDATED
}
