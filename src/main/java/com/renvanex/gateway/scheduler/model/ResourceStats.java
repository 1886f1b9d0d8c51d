/*
 * Holds the per-resource counters stored in resource_stats_json. Each of the two factories fills
 * its own set of fields and leaves the rest null, so those fields are left out of the JSON.
 */
package com.renvanex.gateway.scheduler.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * resource_stats_json 中单个资源的统计；null 字段不写入 JSON。
 * delta 形态只有 total/added/removed/updated，采样形态只有 total/fetched/reused/downgraded/failed/failedDimNames。
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ResourceStats(
    Integer total,
    Integer added,
    Integer removed,
    Integer updated,
    Integer fetched,
    Integer reused,
    Integer downgraded,
    Integer failed,
    List<String> failedDimNames) {

  /**
   * For example, delta(10, 2, 1, 3) writes only total 10, added 2, removed 1 and updated 3.
   */
  public static ResourceStats delta(int total, int added, int removed, int updated) {
    return new ResourceStats(total, added, removed, updated, null, null, null, null, null);
  }

  public static ResourceStats sample(
      int total, int fetched, int reused, int downgraded, int failed, List<String> failedDimNames) {
    return new ResourceStats(total, null, null, null, fetched, reused, downgraded, failed, failedDimNames);
  }
}
