/*
 * Serves attribution knowledge for metrics to tenant-scoped API callers, reading the tenant from
 * the tenantId request attribute. The single-metric endpoint calls readKnowledge. The batch
 * endpoint splits a comma list and calls readKnowledgeSoft for each name, keeping results in input
 * order. Both endpoints reject a request whose tenant is absent or blank.
 */
package com.renvanex.gateway.controller.openapi;

import com.renvanex.gateway.attribution.model.AttributionKnowledgeResponse;
import com.renvanex.gateway.attribution.service.AttributionService;
import com.renvanex.gateway.shared.ApiResponse;
import com.renvanex.gateway.shared.exception.GatewayValidationException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/metrics")
public class AttributionController {

  private final AttributionService service;

  public AttributionController(AttributionService service) {
    this.service = service;
  }

  /** 单指标归因知识。 */
  @GetMapping("/{metricName}/attribution")
  public ApiResponse<AttributionKnowledgeResponse> single(
      @PathVariable String metricName,
      @RequestParam(defaultValue = "all") String knowledgeType,
      @RequestParam(defaultValue = "false") boolean onlyDefault,
      HttpServletRequest req) {
    String tenantId = (String) req.getAttribute("tenantId");
    requireTenant(tenantId);
    return ApiResponse.ok("ok", service.readKnowledge(tenantId, metricName, knowledgeType, onlyDefault, false));
  }

  /**
   * 批量接口。metricNames 缺失时抛校验异常；
   * 名称用逗号分隔（“,” 或 “，”），逐个读取。
   */
  @GetMapping("/attribution/batch")
  public ApiResponse<List<AttributionKnowledgeResponse>> batch(
      @RequestParam(required = false) String metricNames,
      @RequestParam(defaultValue = "all") String knowledgeType,
      @RequestParam(defaultValue = "false") boolean onlyDefault,
      HttpServletRequest req) {
    // This runs before the tenant check, so a missing list fails with this message even when the
    // tenant is also unresolved.
    if (metricNames == null || metricNames.isBlank()) {
      throw new GatewayValidationException("metricNames required");
    }
    String tenantId = (String) req.getAttribute("tenantId");
    requireTenant(tenantId);
    // Splits on ASCII or full-width commas; for example "gmv，orders, ,uv" gives gmv, orders, a
    // blank and uv after trimming, the blank is skipped, and three results come back.
    String[] names = metricNames.split("[,，]");
    // Sized to the raw piece count, which is an upper bound because blank pieces are dropped.
    List<AttributionKnowledgeResponse> out = new ArrayList<>(names.length);
    for (String n : names) {
      String trimmed = n.trim();
      if (trimmed.isEmpty()) continue;
      // Names are not deduplicated, so a repeated name yields a repeated entry.
      out.add(service.readKnowledgeSoft(tenantId, trimmed, knowledgeType, onlyDefault));
    }
    return ApiResponse.ok("ok", out);
  }

  /**
   * Shared guard for both endpoints; throwing here ends the request before any service call.
   */
  private void requireTenant(String tenantId) {
    // tenantId 为空时统一抛校验异常。
    if (tenantId == null || tenantId.isBlank()) {
      throw new GatewayValidationException("tenant not resolved");
    }
  }
}
