/*
 * Holds the settings bound from gateway.* properties, grouped into nested H2, Cache (with its
 * DimValues subgroup), Search and Resource objects. Each group is created with its defaults when
 * this bean is built, so a getter returns a usable object even when no gateway.* keys are set,
 * unless a setter is handed null. H2MaintenanceService reads the H2 group to decide whether its
 * scheduled compaction runs, while the other groups are plain values for whichever beans inject
 * this one. Most getters return their field unchanged; isOfflineCompactMode and
 * getBatchWriteConcurrency derive their result.
 */
package com.renvanex.gateway.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
/** CAN Gateway 业务相关配置 */
@ConfigurationProperties(prefix = "gateway")
public class GatewayProperties {

  /**
   * Each group starts as a default instance, so with no gateway.* keys configured every value
   * below keeps its field default.
   */
  private H2 h2 = new H2();
  private Cache cache = new Cache();
  private Search search = new Search();
  private Resource resource = new Resource();

  public H2 getH2() {
    return h2;
  }

  public void setH2(H2 h2) {
    this.h2 = h2;
  }

  public Cache getCache() {
    return cache;
  }

  public void setCache(Cache cache) {
    this.cache = cache;
  }

  public Search getSearch() {
    return search;
  }

  public void setSearch(Search search) {
    this.search = search;
  }

  public Resource getResource() {
    return resource;
  }

  public void setResource(Resource resource) {
    this.resource = resource;
  }

  /**
   * H2 专用配置（仅 H2 部署生效；PG 部署这些字段被忽略）.
   *
   * <p>URL 请配在 {@code spring.datasource.url} —— 必须显式配置，
   * env-processor 会在 {@code spring.datasource.url} 缺失时 fail-fast。</p>
   */
  public static class H2 {
    /** 是否启用在线 compact 任务（仅 H2）. */
    private boolean onlineCompactEnabled = true;
    /** 维护模式：normal / offline-compact（仅 H2）. */
    private String maintenanceMode = "normal";

    public boolean isOnlineCompactEnabled() {
      return onlineCompactEnabled;
    }

    public void setOnlineCompactEnabled(boolean onlineCompactEnabled) {
      this.onlineCompactEnabled = onlineCompactEnabled;
    }

    public String getMaintenanceMode() {
      return maintenanceMode;
    }

    /**
     * Any string is accepted here, because only the test in isOfflineCompactMode changes
     * behaviour. OfflineH2CompactionRunner's condition reads the raw gateway.h2.maintenance-mode
     * property rather than this field.
     */
    public void setMaintenanceMode(String maintenanceMode) {
      this.maintenanceMode = maintenanceMode;
    }

    /**
     * Case-insensitive match against the literal offline-compact, so "Offline-Compact" gives true
     * while "normal", any other text or null gives false. The online compaction job returns early
     * when this is true.
     */
    public boolean isOfflineCompactMode() {
      return "offline-compact".equalsIgnoreCase(maintenanceMode);
    }
  }

  /**
   * The refresh interval defaults to 1800000 ms, which is 30 minutes. The sample and dim-value
   * limits are counts, hours, minutes or seconds as each field's comment states, and none of them
   * is range-checked.
   */
  public static class Cache {
    /** 刷新间隔（毫秒）. */
    private long refreshIntervalMs = 1800000;

    /** 每个维度缓存的采样值最大数量. */
    private int sampleValuesSize = 15;

    /** 采样值缓存 TTL（小时）. */
    private int sampleTtlHours = 6;

    /** 采样值刷新并发度（并发执行维度采样的最大线程数）. */
    private int sampleConcurrency = 8;

    public long getRefreshIntervalMs() {
      return refreshIntervalMs;
    }

    public void setRefreshIntervalMs(long refreshIntervalMs) {
      this.refreshIntervalMs = refreshIntervalMs;
    }

    public int getSampleValuesSize() {
      return sampleValuesSize;
    }

    public void setSampleValuesSize(int sampleValuesSize) {
      this.sampleValuesSize = sampleValuesSize;
    }

    public int getSampleTtlHours() {
      return sampleTtlHours;
    }

    public void setSampleTtlHours(int sampleTtlHours) {
      this.sampleTtlHours = sampleTtlHours;
    }

    public int getSampleConcurrency() {
      return sampleConcurrency;
    }

    public void setSampleConcurrency(int sampleConcurrency) {
      this.sampleConcurrency = sampleConcurrency;
    }

    /** 维度候选值缓存配置. */
    private DimValues dimValues = new DimValues();

    /**
     * DimValues is a further nested group, bound under dim-values beneath gateway.cache through
     * Spring Boot's relaxed property naming.
     */
    public DimValues getDimValues() {
      return dimValues;
    }

    public void setDimValues(DimValues dimValues) {
      this.dimValues = dimValues;
    }

    /** 维度候选值缓存配置. */
    public static class DimValues {

      /** 每维度最多保留多少候选值. */
      private int maxValuesPerDim = 10000;

      /** 值缓存 TTL（小时）. */
      private int ttlHours = 24;

      /** 加载失败 negative cache TTL（分钟）. */
      private int failedTtlMinutes = 5;

      /** 单维度加载超时（秒）. */
      private int loadTimeoutSeconds = 30;

      /** 跳过缓存的维度列表. */
      private List<String> skipDims = new ArrayList<>();

      public int getMaxValuesPerDim() {
        return maxValuesPerDim;
      }

      public void setMaxValuesPerDim(int maxValuesPerDim) {
        this.maxValuesPerDim = maxValuesPerDim;
      }

      public int getTtlHours() {
        return ttlHours;
      }

      public void setTtlHours(int ttlHours) {
        this.ttlHours = ttlHours;
      }

      public int getFailedTtlMinutes() {
        return failedTtlMinutes;
      }

      public void setFailedTtlMinutes(int failedTtlMinutes) {
        this.failedTtlMinutes = failedTtlMinutes;
      }

      public int getLoadTimeoutSeconds() {
        return loadTimeoutSeconds;
      }

      public void setLoadTimeoutSeconds(int loadTimeoutSeconds) {
        this.loadTimeoutSeconds = loadTimeoutSeconds;
      }

      /**
       * Returns the held list itself, not a copy, so adding to it changes the configuration every
       * other reader sees. It starts as an empty list.
       */
      public List<String> getSkipDims() {
        return skipDims;
      }

      public void setSkipDims(List<String> skipDims) {
        this.skipDims = skipDims;
      }
    }
  }

  /**
   * Search settings are a default page size of 10 and three switches that all default to true. No
   * bound is enforced on the page size.
   */
  public static class Search {
    private int defaultPageSize = 10;

    /** 已填充维度的值模糊匹配开关 */
    private boolean valueFuzzyEnabled = true;

    /** 空维度名称模糊匹配开关 */
    private boolean nameFuzzyEnabled = true;

    /** 降级路由 L1→L2 升级开关。 */
    private boolean valueEscalationEnabled = true;

    public int getDefaultPageSize() {
      return defaultPageSize;
    }

    public void setDefaultPageSize(int defaultPageSize) {
      this.defaultPageSize = defaultPageSize;
    }

    public boolean isValueFuzzyEnabled() {
      return valueFuzzyEnabled;
    }

    public void setValueFuzzyEnabled(boolean valueFuzzyEnabled) {
      this.valueFuzzyEnabled = valueFuzzyEnabled;
    }

    public boolean isNameFuzzyEnabled() {
      return nameFuzzyEnabled;
    }

    public void setNameFuzzyEnabled(boolean nameFuzzyEnabled) {
      this.nameFuzzyEnabled = nameFuzzyEnabled;
    }

    public boolean isValueEscalationEnabled() {
      return valueEscalationEnabled;
    }

    public void setValueEscalationEnabled(boolean valueEscalationEnabled) {
      this.valueEscalationEnabled = valueEscalationEnabled;
    }
  }

  public static class Resource {
    /** 资源写入批次的并发入库线程数。默认 4，小于 1 视为 1. */
    private int batchWriteConcurrency = 4;

    /**
     * Clamps on read rather than on write: a configured 0 or -3 is stored as is but reported as 1,
     * while 4 or 8 pass through unchanged.
     */
    public int getBatchWriteConcurrency() {
      return Math.max(1, batchWriteConcurrency);
    }

    public void setBatchWriteConcurrency(int batchWriteConcurrency) {
      this.batchWriteConcurrency = batchWriteConcurrency;
    }
  }
}
