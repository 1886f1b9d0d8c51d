/*
 * Looks up the CAN platform API key stored for a tenant's user and returns it to an authorized
 * caller. The single endpoint checks permission first, accepting an admin session or a caller key
 * that may manage keys. It then validates the tenant and the user, confirms the key database is
 * configured, and only then resolves the key. Each failed check returns an error response directly
 * instead of throwing.
 */
package com.renvanex.gateway.controller.openapi;

import com.renvanex.gateway.auth.model.ApiKeyInfo;
import com.renvanex.gateway.auth.service.CanKeyResolver;
import com.renvanex.gateway.can.client.CanUserClient;
import com.renvanex.gateway.shared.ApiResponse;
import com.renvanex.gateway.tenant.service.TenantService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/keys")
public class ApiKeyController {

  private static final Logger log = LoggerFactory.getLogger(ApiKeyController.class);

  private final TenantService tenantService;
  private final CanUserClient canUserClient;
  private final CanKeyResolver canKeyResolver;

  public ApiKeyController(
      TenantService tenantService,
      CanUserClient canUserClient,
      CanKeyResolver canKeyResolver) {
    this.tenantService = tenantService;
    this.canUserClient = canUserClient;
    this.canKeyResolver = canKeyResolver;
  }

  @GetMapping("/resolve")
  public ResponseEntity<ApiResponse<String>> resolve(
      @RequestParam String tenantId,
      @RequestParam String userId,
      HttpServletRequest request) {
    ApiKeyInfo callerKey = (ApiKeyInfo) request.getAttribute("apiKeyInfo");
    // getSession(false) reads an existing session without creating one for callers that use only a
    // key.
    HttpSession session = request.getSession(false);
    boolean isAdminSession = session != null && Boolean.TRUE.equals(session.getAttribute("admin"));
    // This check runs first, so an unauthorized caller gets 403 even for an unknown tenant, and no
    // tenant or user lookup is made.
    if (!isAdminSession && (callerKey == null || !callerKey.isCanManageKeys())) {
      return ResponseEntity.status(403)
          .body(ApiResponse.error("API key management permission required"));
    }

    if (tenantId == null || tenantId.isBlank()) {
      return ResponseEntity.badRequest().body(ApiResponse.error("tenantId is required"));
    }
    if (tenantService.findTenant(tenantId) == null) {
      return ResponseEntity.badRequest().body(ApiResponse.error("Unknown tenantId: " + tenantId));
    }
    if (userId == null || userId.isBlank()) {
      return ResponseEntity.badRequest().body(ApiResponse.error("userId is required"));
    }
    // The user is validated against the given tenant before any key lookup.
    if (!canUserClient.validateUser(tenantId, userId)) {
      return ResponseEntity.badRequest().body(ApiResponse.error("Invalid userId for tenant " + tenantId));
    }
    // Missing configuration is a server-side condition, so it yields 500 rather than 400.
    if (!canKeyResolver.isDbConfigured()) {
      return ResponseEntity.status(500)
          .body(ApiResponse.error("数据库未配置，请在 Gateway 系统设置中配置 CAN 语义层数据库连接"));
    }

    String canApiKey = canKeyResolver.resolveCanApiKey(tenantId, userId);
    // A null result means no key exists for this user, and it is reported as 404.
    if (canApiKey == null) {
      return ResponseEntity.status(404)
          .body(ApiResponse.error("未找到该用户的 CAN 平台 API Key，请先在 CAN 中创建"));
    }
    // Logs only the tenant and the user, never the key value.
    log.info("Resolved CAN API key for tenant={}, userId={}", tenantId, userId);
    return ResponseEntity.ok(ApiResponse.ok("ok", canApiKey));
  }
}
