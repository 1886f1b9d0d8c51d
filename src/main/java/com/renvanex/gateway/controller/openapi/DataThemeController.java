/*
 * Gives API callers read-only access to their tenant's data themes, as a list or as a single
 * theme. Both endpoints take the tenant from the tenantId request attribute and treat a missing
 * tenant as not found. Theme summaries from DataThemeService are mapped to ThemeJson, which turns
 * the id into a string.
 */
package com.renvanex.gateway.controller.openapi;

import com.renvanex.gateway.shared.ApiResponse;
import com.renvanex.gateway.shared.exception.GatewayNotFoundException;
import com.renvanex.gateway.theme.model.ThemeIndex;
import com.renvanex.gateway.theme.service.DataThemeService;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 客户端只读取主题（列表 / 详情）。
 */
@RestController
@RequestMapping("/api/themes")
public class DataThemeController {

  private final DataThemeService service;

  public DataThemeController(DataThemeService service) {
    this.service = service;
  }

  // ---------- DTO ----------

  public record ThemeJson(
      @JsonProperty("id") String id,
      @JsonProperty("name") String name,
      @JsonProperty("description") String description,
      @JsonProperty("metricCount") int metricCount,
      @JsonProperty("dimensionCount") int dimensionCount,
      @JsonProperty("datasetCount") int datasetCount,
      @JsonProperty("updatedAt") long updatedAt) {
    /**
     * String.valueOf turns the summary id into the string form used in JSON.
     */
    static ThemeJson of(DataThemeService.ThemeSummary s) {
      return new ThemeJson(String.valueOf(s.id()), s.name(), s.description(),
          s.metricCount(), s.dimensionCount(), s.datasetCount(), s.updatedAt());
    }
  }

  // ---------- 查询 ----------

  @GetMapping
  public ApiResponse<List<ThemeJson>> list(HttpServletRequest req) {
    String tenantId = (String) req.getAttribute("tenantId");
    // Only null is rejected here, so a blank tenant id still reaches the service.
    if (tenantId == null) {
      throw new GatewayNotFoundException("tenant not resolved");
    }
    List<ThemeJson> data = service.listByTenant(tenantId).stream()
        .map(ThemeJson::of)
        .toList();
    return ApiResponse.ok("ok", data);
  }

  @GetMapping("/{id}")
  public ApiResponse<ThemeJson> detail(@PathVariable String id, HttpServletRequest req) {
    String tenantId = (String) req.getAttribute("tenantId");
    if (tenantId == null) {
      throw new GatewayNotFoundException("tenant not resolved");
    }
    // The path id goes through resolveTheme first, and the summary is then fetched by the resolved
    // idx.id() rather than by the raw path value.
    ThemeIndex idx = service.resolveTheme(tenantId, id);
    // An unresolved theme becomes a not-found error before any summary lookup.
    if (idx == null) {
      throw new GatewayNotFoundException("theme not found");
    }
    return ApiResponse.ok("ok", ThemeJson.of(service.summaryOrThrow(tenantId, idx.id())));
  }
}
