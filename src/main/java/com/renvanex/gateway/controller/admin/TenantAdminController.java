/*
 * Serves the admin REST endpoints that list, create, update and delete tenants, set the default
 * tenant, test a tenant's credentials against the upstream category API, and expose a tenant's
 * cached metrics and dimensions. Create and update read a loosely typed JSON map and turn it into
 * typed arguments by the same rules before calling TenantService. Create can start a background
 * metric sync and then runs a CIP sync on the request thread. Update always starts a background
 * sync. Tenant responses are built by AdminResponseMapper together with the tenant's METRIC
 * synonym count.
 */
package com.renvanex.gateway.controller.admin;

import com.renvanex.gateway.can.client.CanCategoryClient;
import com.renvanex.gateway.can.client.CanErrorMessageExtractor;
import com.renvanex.gateway.dimension.model.DimensionInfo;
import com.renvanex.gateway.jdbc.cip.CipSyncService;
import com.renvanex.gateway.metric.model.MetricIndex;
import com.renvanex.gateway.metric.service.MetricCacheService;
import com.renvanex.gateway.scheduler.model.SyncTrigger;
import com.renvanex.gateway.shared.exception.GatewayValidationException;
import com.renvanex.gateway.shared.exception.UpstreamBusinessException;
import com.renvanex.gateway.synonym.service.SynonymService;
import com.renvanex.gateway.tenant.model.CategoryRef;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.renvanex.gateway.tenant.service.TenantService;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 租户管理接口
 */
@RestController
@RequestMapping("/mgmt-676f8cbb0cfc")
public class TenantAdminController {

  private static final Logger log = LoggerFactory.getLogger(TenantAdminController.class);

  private final TenantService tenantService;
  private final MetricCacheService metricCacheService;
  private final SynonymService synonymService;
  private final CanCategoryClient categoryClient;
  private final CipSyncService cipSyncService;

  public TenantAdminController(
      TenantService tenantService,
      MetricCacheService metricCacheService,
      SynonymService synonymService,
      CanCategoryClient categoryClient,
      CipSyncService cipSyncService) {
    this.tenantService = tenantService;
    this.metricCacheService = metricCacheService;
    this.synonymService = synonymService;
    this.categoryClient = categoryClient;
    this.cipSyncService = cipSyncService;
  }

  /**
   * Synonym counts are fetched once for all tenants and looked up in memory, rather than queried
   * per tenant as toTenantMap does. Tenants with no synonyms get 0.
   */
  @GetMapping("/tenants")
  public ResponseEntity<?> listTenants() {
    // 按租户汇总指标同义词数
    Map<String, Map<String, Integer>> nested = synonymService.countGroupByTenantAndType();
    Map<String, Integer> synonymCounts = new HashMap<>();
    for (Map.Entry<String, Map<String, Integer>> e : nested.entrySet()) {
      // Only the METRIC type is kept. For example, {"METRIC":5,"DIMENSION":3} gives 5, and a
      // tenant with only dimension synonyms gives 0.
      synonymCounts.put(e.getKey(), e.getValue().getOrDefault("METRIC", 0));
    }

    List<Map<String, Object>> result = tenantService.getEffectiveTenants().stream()
        .map(t -> AdminResponseMapper.toTenantMap(t,
            synonymCounts.getOrDefault(t.getId(), 0),
            metricCacheService))
        .collect(Collectors.toList());
    return ResponseEntity.ok(result);
  }

  @PostMapping("/tenants")
  public ResponseEntity<?> createTenant(@RequestBody Map<String, Object> body) {
    String id = (String) body.get("id");
    String name = (String) body.get("name");
    String authType = (String) body.get("authType");
    String authValue = (String) body.get("authValue");

    // Whitespace-only values such as "  " count as missing, so the request gets a 400 before any
    // service call.
    if (id == null || id.isBlank() || name == null || name.isBlank() || authType == null || authType.isBlank() || authValue == null || authValue.isBlank()) {
      return ResponseEntity.badRequest().body(Map.of("error", "id, name, authType, authValue are required"));
    }

    // Null when categoryNames is absent or not a JSON array; it is passed on unchanged.
    List<CategoryRef> categoryNames = parseCategoryRefs(body.get("categoryNames"));

    // Any JSON number is accepted and narrowed, so 90000.7 becomes 90000. A numeric string such as
    // "90000" is not a Number and becomes null, the same as an absent field.
    Long refreshIntervalMs = body.get("refreshIntervalMs") instanceof Number n ? n.longValue() : null;
    Integer sampleValuesSize = body.get("sampleValuesSize") instanceof Number n ? n.intValue() : null;
    Integer sampleTtlHours = body.get("sampleTtlHours") instanceof Number n ? n.intValue() : null;
    // Only a JSON boolean true sets a flag; the string "true", null or an absent field all give
    // false.
    boolean autoSyncOnCreate = Boolean.TRUE.equals(body.get("autoSyncOnCreate"));
    boolean autoGenerateMetricSynonyms = Boolean.TRUE.equals(body.get("autoGenerateMetricSynonyms"));
    boolean autoGenerateDimensionSynonyms = Boolean.TRUE.equals(body.get("autoGenerateDimensionSynonyms"));
    String extraInfo = body.get("extraInfo") instanceof String s ? s : null;

    // Null means unset and skips this check. A value of 30000 is rejected, while 60000 passes.
    if (refreshIntervalMs != null && refreshIntervalMs < 60000) {
      return ResponseEntity.badRequest().body(Map.of("error", "refreshIntervalMs must be >= 60000 (1 minute)"));
    }

    try {
      // An IllegalArgumentException from createTenant is turned into a 400 by the outer catch.
      TenantConfig tenant = tenantService.createTenant(id, name, authType, authValue, categoryNames,
          refreshIntervalMs, sampleValuesSize, sampleTtlHours, autoSyncOnCreate,
          autoGenerateMetricSynonyms, autoGenerateDimensionSynonyms, extraInfo);
      if (autoSyncOnCreate) {
        String tenantId = tenant.getId();
        // A separate thread lets the response return without waiting for the metric sync. The id
        // is copied to a local variable so the lambda can capture it.
        new Thread(() -> metricCacheService.syncTenantTracked(tenantId, SyncTrigger.AUTO_ON_CREATE), "auto-sync-" + tenantId).start();
      }
      // The CIP sync runs on the request thread after the background thread starts. Every
      // exception is caught and logged here, so a CIP failure still returns 200 with the created
      // tenant and never reaches the outer catch.
      try {
        cipSyncService.syncFromCipAndPersist(tenant.getId());
      } catch (Exception e) {
        log.warn("cip auto-sync failed for tenant {}: {}", tenant.getId(), e.getMessage());
      }
      // This path counts synonyms with a per-tenant query through toTenantMap.
      return ResponseEntity.ok(toTenantMap(tenant));
    } catch (IllegalArgumentException e) {
      return ResponseEntity.badRequest().body(Map.of("error", e.getMessage()));
    }
  }

  @PutMapping("/tenants/{id}")
  public ResponseEntity<?> updateTenant(@PathVariable String id, @RequestBody Map<String, Object> body) {
    String name = (String) body.get("name");
    String authType = (String) body.get("authType");
    String authValue = (String) body.get("authValue");

    // Same field rules as create, except that id comes from the path; autoSyncOnCreate is only
    // stored here and does not gate the sync below.
    if (name == null || name.isBlank() || authType == null || authType.isBlank() || authValue == null || authValue.isBlank()) {
      return ResponseEntity.badRequest().body(Map.of("error", "name, authType, authValue are required"));
    }

    List<CategoryRef> categoryNames = parseCategoryRefs(body.get("categoryNames"));

    Long refreshIntervalMs = body.get("refreshIntervalMs") instanceof Number n ? n.longValue() : null;
    Integer sampleValuesSize = body.get("sampleValuesSize") instanceof Number n ? n.intValue() : null;
    Integer sampleTtlHours = body.get("sampleTtlHours") instanceof Number n ? n.intValue() : null;
    boolean autoSyncOnCreate = Boolean.TRUE.equals(body.get("autoSyncOnCreate"));
    boolean autoGenerateMetricSynonyms = Boolean.TRUE.equals(body.get("autoGenerateMetricSynonyms"));
    boolean autoGenerateDimensionSynonyms = Boolean.TRUE.equals(body.get("autoGenerateDimensionSynonyms"));
    String extraInfo = body.get("extraInfo") instanceof String s ? s : null;

    if (refreshIntervalMs != null && refreshIntervalMs < 60000) {
      return ResponseEntity.badRequest().body(Map.of("error", "refreshIntervalMs must be >= 60000 (1 minute)"));
    }

    TenantConfig tenant = tenantService.updateTenant(id, name, authType, authValue, categoryNames,
        refreshIntervalMs, sampleValuesSize, sampleTtlHours, autoSyncOnCreate,
        autoGenerateMetricSynonyms, autoGenerateDimensionSynonyms, extraInfo);
    // Null means no tenant has this id, so the method returns 404 and starts no sync.
    if (tenant == null) {
      return ResponseEntity.notFound().build();
    }

    // Each successful update starts a background sync tagged TENANT_UPDATE, whatever flags the
    // body carries.
    new Thread(() -> metricCacheService.syncTenantTracked(id, SyncTrigger.TENANT_UPDATE), "tenant-update-sync-" + id).start();

    return ResponseEntity.ok(toTenantMap(tenant));
  }

  @DeleteMapping("/tenants/{id}")
  public ResponseEntity<?> deleteTenant(@PathVariable String id) {
    // The cache is evicted only when the delete reports true; an unknown id returns 404 and leaves
    // the cache untouched.
    if (tenantService.deleteTenant(id)) {
      metricCacheService.evictTenant(id);
      return ResponseEntity.ok(Map.of("success", true));
    }
    return ResponseEntity.notFound().build();
  }

  @PutMapping("/tenants/{id}/default")
  public ResponseEntity<?> setDefaultTenant(@PathVariable String id) {
    try {
      tenantService.setDefaultTenant(id);
      return ResponseEntity.ok(Map.of("success", true));
    } catch (IllegalArgumentException e) {
      return ResponseEntity.badRequest().body(Map.of("error", e.getMessage()));
    }
  }

  @PostMapping("/tenants/test")
  public ResponseEntity<?> testTenantConnection(@RequestBody Map<String, Object> body) {
    String tenantId = (String) body.get("tenantId");
    String authType = (String) body.get("authType");
    String authValue = (String) body.get("authValue");

    // Unlike the other endpoints, missing fields throw GatewayValidationException instead of
    // returning a 400 body directly.
    if (tenantId == null || tenantId.isBlank() || authType == null || authType.isBlank() || authValue == null || authValue.isBlank()) {
      throw new GatewayValidationException(
          "tenantId, authType, authValue are required");
    }

    // authValue is deliberately left out of the log line.
    log.info("Testing tenant connection: tenantId={}, authType={}", tenantId, authType);

    // This config holds only id and auth and is never passed to TenantService, so nothing is
    // stored.
    TenantConfig tempTenant = new TenantConfig();
    tempTenant.setId(tenantId);
    tempTenant.setAuthType(authType);
    tempTenant.setAuthValue(authValue);

    JsonNode rawResponse = categoryClient.fetchCategoryListRaw(tempTenant);
    // A null response, a missing "success" field or a value that is not boolean true all count as
    // failure.
    boolean apiSuccess = rawResponse != null && rawResponse.has("success") && rawResponse.get("success").asBoolean(false);
    if (!apiSuccess) {
      String msg = CanErrorMessageExtractor.extractAnymetricsErrorMessage(rawResponse);
      log.warn("Tenant connection test failed [tenantId={}]: {}", tenantId, msg);
      // The extracted upstream message is carried in the exception instead of a success body.
      throw new UpstreamBusinessException(UpstreamBusinessException.Source.ANYMETRICS, msg);
    }

    // A missing "data" field gives null, which buildCategoryTree turns into an empty list, so the
    // response is success with no categories.
    JsonNode data = rawResponse.has("data") ? rawResponse.get("data") : null;
    List<Map<String, Object>> tree = buildCategoryTree(data);
    // tree.size() counts only root categories, not every node.
    log.info("Tenant connection test succeeded: tenantId={}, categories={}", tenantId, tree.size());
    return ResponseEntity.ok(Map.of("success", true, "categories", tree));
  }

  @GetMapping("/tenants/{id}/metrics")
  public ResponseEntity<?> getTenantMetrics(@PathVariable String id) {
    TenantConfig tenant = tenantService.findTenant(id);
    if (tenant == null) return ResponseEntity.notFound().build();

    Collection<MetricIndex> metrics = metricCacheService.getAllMetrics(id);
    List<Map<String, Object>> result = metrics.stream().map(m -> {
      Map<String, Object> metric = new LinkedHashMap<>();
      metric.put("metricCode", m.metricCode());
      metric.put("metricName", m.metricName());
      metric.put("displayName", m.displayName());
      metric.put("description", m.description());
      // Null dimensions become an empty list, so clients always receive an array.
      metric.put("dimensions", m.dimensions() != null
          ? m.dimensions().stream().map(d -> {
            Map<String, Object> dim = new LinkedHashMap<>();
            dim.put("dimName", d.dimName());
            dim.put("displayName", d.displayName());
            dim.put("description", d.description());
            return dim;
          }).toList()
          : List.of());
      return metric;
    }).toList();
    return ResponseEntity.ok(result);
  }

  @GetMapping("/tenants/{id}/dimensions")
  public ResponseEntity<?> getTenantDimensions(@PathVariable String id) {
    if (tenantService.findTenant(id) == null) return ResponseEntity.notFound().build();

    // Existence is checked first, so an unknown tenant returns 404 rather than an empty list.
    List<DimensionInfo> dims = metricCacheService.getDistinctDimensions(id);
    List<Map<String, Object>> result = dims.stream().map(d -> {
      Map<String, Object> row = new LinkedHashMap<>();
      row.put("dimName", d.dimName());
      row.put("displayName", d.displayName());
      row.put("description", d.description());
      row.put("dataType", d.dataType());
      row.put("sampleValues", d.sampleValues());
      return row;
    }).toList();
    return ResponseEntity.ok(result);
  }

  /** 解析请求里的 categoryNames 字段：同时兼容 legacy 字符串列表和新的对象数组。 */
  private List<CategoryRef> parseCategoryRefs(Object raw) {
    // A missing or non-list value gives null, while an empty array gives an empty list; the
    // service receives the two differently.
    if (!(raw instanceof List<?> list)) return null;
    List<CategoryRef> out = new ArrayList<>(list.size());
    for (Object el : list) {
      if (el instanceof String s) {
        // A legacy plain name has no id.
        out.add(new CategoryRef(null, s));
      } else if (el instanceof Map<?, ?> m) {
        // Ids and names are stringified, so {"id":12,"name":"Sales"} becomes
        // CategoryRef("12","Sales"). Elements that are neither strings nor objects are skipped.
        Object id = m.get("id");
        Object name = m.get("name");
        out.add(new CategoryRef(
            id == null ? null : id.toString(),
            name == null ? null : name.toString()));
      }
    }
    return out;
  }

  /**
   * Builds the tree in two passes: first every node is indexed by id, then each node is linked to
   * its parent. Because of this, a child listed before its parent is still attached.
   */
  private List<Map<String, Object>> buildCategoryTree(JsonNode flatArray) {
    if (flatArray == null || !flatArray.isArray()) {
      return List.of();
    }

    Map<String, Map<String, Object>> nodeMap = new LinkedHashMap<>();
    for (JsonNode item : flatArray) {
      String id = item.has("id") ? item.get("id").asText(null) : null;
      // asText(null) also returns null for a JSON null id, so items with no id or a null id are
      // dropped.
      if (id == null) continue;
      Map<String, Object> node = new LinkedHashMap<>();
      node.put("id", id);
      node.put("name", item.has("name") ? item.get("name").asText(null) : null);
      node.put("parentId", item.has("parentId") && !item.get("parentId").isNull() ? item.get("parentId").asText(null) : null);
      node.put("children", new ArrayList<Map<String, Object>>());
      // For a duplicate id, the later item replaces the earlier one but keeps the first one's
      // position in the order.
      nodeMap.put(id, node);
    }

    List<Map<String, Object>> roots = new ArrayList<>();
    for (Map<String, Object> node : nodeMap.values()) {
      String parentId = (String) node.get("parentId");
      // A node whose parent is absent or unknown becomes a root. For example,
      // [{id:1},{id:2,parentId:1},{id:3,parentId:9}] gives roots 1 and 3, with 2 under 1.
      if (parentId != null && nodeMap.containsKey(parentId)) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> siblings = (List<Map<String, Object>>) nodeMap.get(parentId).get("children");
        siblings.add(node);
      } else {
        roots.add(node);
      }
    }
    return roots;
  }

  /**
   * Builds a single-tenant response; the synonym count comes from a per-tenant, per-type query.
   */
  private Map<String, Object> toTenantMap(TenantConfig t) {
    return AdminResponseMapper.toTenantMap(t, synonymService.countByTenantAndType(t.getId(), "METRIC"), metricCacheService);
  }
}
