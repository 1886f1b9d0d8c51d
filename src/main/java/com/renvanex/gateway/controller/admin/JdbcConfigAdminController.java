package com.renvanex.gateway.controller.admin;

import com.renvanex.gateway.jdbc.cip.CipSyncResult;
import com.renvanex.gateway.jdbc.cip.CipSyncService;
import com.renvanex.gateway.jdbc.service.JdbcConfigManager;
import com.renvanex.gateway.tenant.service.TenantService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Admin REST API for managing tenant JDBC connection configurations.
 *
 * <p>Provides CRUD operations, connection testing, and CIP sync for the
 * per-tenant database credentials. Endpoints are under the management path.
 *
 * @see JdbcConfigManager
 * @see CipSyncService
 */
@RestController
@RequestMapping("/mgmt-676f8cbb0cfc")
public class JdbcConfigAdminController {

    private final JdbcConfigManager jdbcConfigManager;
    private final TenantService tenantService;
    private final CipSyncService cipSyncService;

    public JdbcConfigAdminController(JdbcConfigManager jdbcConfigManager,
                                      TenantService tenantService,
                                      CipSyncService cipSyncService) {
        this.jdbcConfigManager = jdbcConfigManager;
        this.tenantService = tenantService;
        this.cipSyncService = cipSyncService;
    }

    /**
     * Return the JDBC configuration for a tenant with the password masked.
     *
     * @param tenantId the tenant identifier
     * @return the masked configuration, or an empty map if no configuration
     *         has been saved yet
     */
    @GetMapping("/jdbc-config/{tenantId}")
    public ResponseEntity<?> getJdbcConfig(@PathVariable String tenantId) {
        // An unknown tenant gets a bare 404 before the config store is read, so a missing tenant
        // is told apart from a tenant with no saved config.
        if (tenantService.findTenant(tenantId) == null) {
            return ResponseEntity.notFound().build();
        }
        Map<String, Object> config = jdbcConfigManager.getConfigMasked(tenantId);
        // A tenant with no saved config gets 200 with an empty JSON object rather than a null
        // body.
        return ResponseEntity.ok(config != null ? config : Map.of());
    }

    /**
     * Save the JDBC configuration for a tenant. The {@code engineType} field is
     * required when {@code url} is non-blank.
     *
     * @param tenantId the tenant identifier
     * @param body map containing engineType, url, username, and password
     * @return the saved configuration
     */
    @PostMapping("/jdbc-config/{tenantId}")
    public ResponseEntity<?> saveJdbcConfig(
            @PathVariable String tenantId,
            @RequestBody Map<String, Object> body) {
        if (tenantService.findTenant(tenantId) == null) {
            return ResponseEntity.notFound().build();
        }

        // url must be a JSON string or absent; any other JSON type fails this cast.
        String url = (String) body.get("url");
        // engineType is required only when url has non-whitespace text, so a blank or missing url
        // is passed on without it.
        if (url != null && !url.isBlank() && body.get("engineType") == null) {
            return ResponseEntity.badRequest()
                    .body(Map.of("error", "engineType is required when url is set"));
        }

        return ResponseEntity.ok(jdbcConfigManager.saveConfig(tenantId, body));
    }

    /**
     * Test a JDBC connection using the provided parameters. If the password
     * placeholder ({@code ******}) is submitted together with the saved URL,
     * the previously saved password is used instead.
     *
     * @param body map containing tenantId, engineType, url, username, and password
     * @return success/failure status with a descriptive message
     */
    @PostMapping("/jdbc-config/test")
    public ResponseEntity<?> testJdbcConnection(@RequestBody Map<String, Object> body) {
        // tenantId is optional here; without it the password is used exactly as sent, including
        // the literal placeholder.
        String tenantId = (String) body.get("tenantId");
        String engineType = (String) body.get("engineType");
        String url = (String) body.get("url");
        String username = (String) body.get("username");
        String password = (String) body.get("password");

        // Resolve masked password to saved value, only for the saved URL
        if ("******".equals(password) && tenantId != null) {
            Map<String, Object> savedConfig = jdbcConfigManager.getConfigMasked(tenantId);
            // The saved password is substituted only when the submitted url equals the saved url
            // exactly, so it is never sent to a different url from this endpoint.
            if (savedConfig != null && Objects.equals(url, savedConfig.get("url"))) {
                String saved = jdbcConfigManager.resolveSavedPassword(tenantId);
                // If no saved password resolves, the placeholder itself is tested as the password.
                if (saved != null) {
                    password = saved;
                }
            }
        }

        // A null result is success; a failed test still returns 200, with the outcome in the
        // success flag and message.
        String error = jdbcConfigManager.testConnection(engineType, url, username, password);
        if (error == null) {
            return ResponseEntity.ok(Map.of("success", true, "message", "Connection successful"));
        } else {
            return ResponseEntity.ok(Map.of("success", false, "message", error));
        }
    }

    /**
     * Fetch JDBC connection credentials from CIP for a tenant.
     *
     * @param tenantId the tenant identifier
     * @return JDBC properties retrieved from CIP, or 404 if the tenant is not found
     */
    @PostMapping("/jdbc-config/{tenantId}/sync-from-cip")
    public ResponseEntity<?> syncJdbcFromCip(@PathVariable String tenantId) {
        if (tenantService.findTenant(tenantId) == null) {
            return ResponseEntity.notFound().build();
        }
        CipSyncResult syncResult = cipSyncService.syncFromCip(tenantId);
        // LinkedHashMap keeps this key order in the JSON and accepts the null fields a result may
        // carry, which Map.of would reject with an exception.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("engineType", syncResult.engineType());
        out.put("url", syncResult.url());
        out.put("username", syncResult.user());
        out.put("password", syncResult.password());
        out.put("supported", syncResult.supported());
        out.put("unsupportedReason", syncResult.unsupportedReason());
        out.put("syncError", syncResult.syncError());
        return ResponseEntity.ok(out);
    }

    /**
     * Delete the JDBC configuration for a tenant.
     *
     * @param tenantId the tenant identifier
     * @return success status
     */
    @DeleteMapping("/jdbc-config/{tenantId}")
    public ResponseEntity<?> clearJdbcConfig(@PathVariable String tenantId) {
        if (tenantService.findTenant(tenantId) == null) {
            return ResponseEntity.notFound().build();
        }
        // The tenant check above makes a delete for an unknown tenant a 404 rather than a reported
        // success.
        jdbcConfigManager.clearConfig(tenantId);
        return ResponseEntity.ok(Map.of("success", true));
    }
}
