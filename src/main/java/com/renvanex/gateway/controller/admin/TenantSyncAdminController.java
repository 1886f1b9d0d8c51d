/*
 * Serves admin endpoints that run a manual metric sync for a tenant and read its sync history and
 * per-run deltas. Each endpoint first checks that the tenant exists through TenantService and
 * returns 404 if it does not, before touching the cache or history.
 */
package com.renvanex.gateway.controller.admin;

import com.renvanex.gateway.metric.service.MetricCacheService;
import com.renvanex.gateway.scheduler.model.SyncHistoryDelta;
import com.renvanex.gateway.scheduler.service.SyncHistoryService;
import com.renvanex.gateway.tenant.service.TenantService;

import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Manual sync and sync-history deltas for tenants.
 */
@RestController
@RequestMapping("/mgmt-676f8cbb0cfc")
public class TenantSyncAdminController {

  private final TenantService tenantService;
  private final MetricCacheService metricCacheService;
  private final SyncHistoryService syncHistoryService;

  public TenantSyncAdminController(
      TenantService tenantService,
      MetricCacheService metricCacheService,
      SyncHistoryService syncHistoryService) {
    this.tenantService = tenantService;
    this.metricCacheService = metricCacheService;
    this.syncHistoryService = syncHistoryService;
  }

  @PostMapping("/tenants/{id}/sync")
  public ResponseEntity<?> syncTenant(@PathVariable String id) {
    if (tenantService.findTenant(id) == null) {
      return ResponseEntity.notFound().build();
    }
    // Outcomes are reported in the body with HTTP 200, not through the status code. When the sync
    // did not start, only the error is returned. When it started and failed, the error comes with
    // the current cached metric count. When it succeeded, the count and last refresh time are
    // returned.
    MetricCacheService.SyncResult result = metricCacheService.syncTenant(id);
    if (!result.started()) {
      return ResponseEntity.ok(Map.of(
          "success", false,
          "message", result.error()));
    }
    if (!result.success()) {
      return ResponseEntity.ok(Map.of(
          "success", false,
          "message", result.error(),
          "metricCount", metricCacheService.size(id)));
    }
    return ResponseEntity.ok(Map.of(
        "success", true,
        "message", "Sync completed",
        "metricCount", metricCacheService.size(id),
        "lastSyncTime", metricCacheService.getLastRefreshTime(id)));
  }

  @GetMapping("/tenants/{id}/sync-history")
  public ResponseEntity<?> listSyncHistory(@PathVariable String id) {
    if (tenantService.findTenant(id) == null) {
      return ResponseEntity.notFound().build();
    }
    return ResponseEntity.ok(syncHistoryService.list(id));
  }

  @GetMapping("/tenants/{id}/sync-history/{historyId}/delta")
  public ResponseEntity<?> getSyncDelta(@PathVariable String id, @PathVariable long historyId) {
    if (tenantService.findTenant(id) == null) {
      return ResponseEntity.notFound().build();
    }
    // The lookup is scoped by both history id and tenant id, and null means no matching record,
    // which gives a 404. An empty list is returned as 200 with [].
    List<SyncHistoryDelta> deltas = syncHistoryService.deltas(historyId, id);
    if (deltas == null) {
      return ResponseEntity.notFound().build();
    }
    return ResponseEntity.ok(deltas);
  }
}
