/*
 * Triggers a refresh of the per-tenant metric cache and reports its state. Refresh reloads only
 * the caller's tenant when a tenant id resolves, or every tenant when none does. Both endpoints
 * then build the same status map, keyed by each cached tenant id, with its metric count and last
 * refresh time.
 */
package com.renvanex.gateway.controller.openapi;

import com.renvanex.gateway.metric.service.MetricCacheService;
import com.renvanex.gateway.shared.ApiResponse;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.renvanex.gateway.tenant.service.TenantService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Exposes endpoints to manage the metric cache.
 */
@RestController
@RequestMapping("/api")
public class CacheController {

  private final MetricCacheService cacheService;
  private final TenantService tenantService;

  public CacheController(MetricCacheService cacheService, TenantService tenantService) {
    this.cacheService = cacheService;
    this.tenantService = tenantService;
  }

  /**
   * Refreshes the metric cache for the current tenant, or for all tenants when no tenant is resolved.
   */
  @PostMapping("/cache/refresh")
  public ApiResponse<Map<String, Object>> refreshCache(HttpServletRequest request) {
    String tenantId = MetricOpenApiSupport.getTenantId(request);
    if (tenantId != null) {
      TenantConfig tenant = tenantService.findTenant(tenantId);
      // An unknown tenant id refreshes nothing, yet the call still reports success with the
      // current status.
      if (tenant != null) {
        cacheService.refreshTenant(tenant);
      }
    } else {
      cacheService.refreshAll();
    }

    // LinkedHashMap keeps the order in which getCachedTenantIds returns the ids.
    Map<String, Object> status = new LinkedHashMap<>();
    for (String tid : cacheService.getCachedTenantIds()) {
      // Map.of throws on null values, so getLastRefreshTime must return a non-null value for every
      // cached tenant.
      status.put(tid, Map.of(
          "cachedMetrics", cacheService.size(tid),
          "lastRefreshTime", cacheService.getLastRefreshTime(tid)));
    }
    // The status covers every cached tenant, not only the one just refreshed.
    return ApiResponse.ok("Cache refreshed successfully.", status);
  }

  /**
   * Returns cache status for all tenants.
   */
  @GetMapping("/cache/status")
  public ApiResponse<Map<String, Object>> cacheStatus() {
    // Builds the same status as refresh without reloading anything.
    Map<String, Object> status = new LinkedHashMap<>();
    for (String tid : cacheService.getCachedTenantIds()) {
      status.put(tid, Map.of(
          "cachedMetrics", cacheService.size(tid),
          "lastRefreshTime", cacheService.getLastRefreshTime(tid)));
    }
    return ApiResponse.ok("Cache status.", status);
  }
}
