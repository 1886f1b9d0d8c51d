/*
 * Runs a caller-supplied SQL statement against the tenant's configured JDBC source and returns the
 * service's text result. The endpoint resolves the tenant, confirms the source is usable and
 * requires a non-blank sql field. It then takes the caller's API key from a header or a query
 * parameter and maps service failures to gateway exceptions.
 */
package com.renvanex.gateway.controller.openapi;

import com.renvanex.gateway.jdbc.service.JdbcConfigManager;
import com.renvanex.gateway.jdbc.service.JdbcQueryService;
import com.renvanex.gateway.shared.exception.GatewayInternalException;
import com.renvanex.gateway.shared.exception.GatewayServiceUnavailableException;
import com.renvanex.gateway.shared.exception.GatewayValidationException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Executes SQL queries against the tenant's JDBC data source. */
@RestController
@RequestMapping("/api")
public class JdbcQueryController {

  private final JdbcQueryService jdbcQueryService;
  private final JdbcConfigManager jdbcConfigManager;

  public JdbcQueryController(JdbcQueryService jdbcQueryService, JdbcConfigManager jdbcConfigManager) {
    this.jdbcQueryService = jdbcQueryService;
    this.jdbcConfigManager = jdbcConfigManager;
  }

  /**
   * Executes a SQL query.
   * Checks that the tenant's data source is usable, then forwards to JdbcQueryService.
   */
  @PostMapping(value = "/jdbc/query", produces = "text/plain;charset=UTF-8")
  public ResponseEntity<String> query(
      @RequestBody Map<String, String> body,
      HttpServletRequest request) {

    String tenantId = (String) request.getAttribute("tenantId");
    if (tenantId == null || tenantId.isBlank()) {
      // An unresolved tenant is answered with 401 directly, while later failures are thrown.
      return ResponseEntity.status(401).body("Invalid API key: unable to resolve tenant.");
    }

    // This is checked before the body is read, so an unusable source fails even when sql is empty.
    if (!jdbcConfigManager.isUsable(tenantId)) {
      throw new GatewayServiceUnavailableException("jdbc data source is not configured or engineType is not supported");
    }

    // Only the sql field is read; other body fields are ignored.
    String sql = body.get("sql");
    if (sql == null || sql.isBlank()) {
      throw new GatewayValidationException("Missing required field: sql");
    }

    // The header takes priority, the apikey query parameter is used only when the header is
    // absent, and apiKey can still end up null.
    String apiKey = request.getHeader("X-API-Key");
    if (apiKey == null) {
      apiKey = request.getParameter("apikey");
    }

    try {
      String markdown = jdbcQueryService.executeQuery(sql, apiKey, tenantId);
      return ResponseEntity.ok(markdown);
    } catch (IllegalArgumentException e) {
      throw new GatewayValidationException("SQL validation error: " + e.getMessage());
    } catch (RuntimeException e) {
      throw new GatewayInternalException("Query error: " + e.getMessage(), e);
    }
  }

}
