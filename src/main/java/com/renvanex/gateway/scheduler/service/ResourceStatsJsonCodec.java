/*
 * Converts a map of resource name to ResourceStats to and from a JSON string through one shared
 * Jackson ObjectMapper. Both directions turn null, empty or failing input into a fixed fallback
 * and log the failure instead of throwing.
 */
package com.renvanex.gateway.scheduler.service;

import com.renvanex.gateway.scheduler.model.ResourceStats;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * resource_stats_json 的序列化 / 反序列化。
 *
 * <p>Service 只持有 Map<String, ResourceStats> 强类型对象；落库时由本类转 JSON 字符串。
 */
public final class ResourceStatsJsonCodec {

  private static final Logger log = LoggerFactory.getLogger(ResourceStatsJsonCodec.class);
  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * A full generic type token, so Jackson builds ResourceStats values rather than plain maps.
   */
  private static final TypeReference<Map<String, ResourceStats>> TYPE_REF = new TypeReference<>() {};

  private ResourceStatsJsonCodec() {}

  /** 编码：null / 空 map / 编码失败 → null */
  public static String encode(Map<String, ResourceStats> stats) {
    // Empty stats are stored as null rather than "{}", and decode turns null back into an empty
    // map, so both round-trip to empty.
    if (stats == null || stats.isEmpty()) return null;
    try {
      return MAPPER.writeValueAsString(stats);
    } catch (Exception e) {
      log.warn("Failed to encode resource_stats_json: {}", e.getMessage());
      return null;
    }
  }

  /** 解码：null / 空白字符串 / 解析失败 → 空 map */
  public static Map<String, ResourceStats> decode(String json) {
    if (json == null || json.isBlank()) return Map.of();
    try {
      return MAPPER.readValue(json, TYPE_REF);
    } catch (Exception e) {
      // Only the first 80 characters are logged, keeping long payloads out of the log.
      String prefix = json.length() > 80 ? json.substring(0, 80) + "..." : json;
      log.warn("Failed to decode resource_stats_json (returning empty); payload prefix: {}", prefix);
      return Map.of();
    }
  }
}
