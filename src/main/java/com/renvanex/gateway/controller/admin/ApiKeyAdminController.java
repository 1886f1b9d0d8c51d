/*
 * Admin REST endpoints list, create, update and delete API keys through ApiKeyManager, with
 * TenantService supplying the tenant shown beside each key. Responses are built by
 * AdminResponseMapper.toSafeMap. The raw value from getKey is added only in the values listing,
 * which also requires the admin session attribute, and in the creation response. Tenant ids are
 * checked with TenantService before create or update, and a missing or blank id on create falls
 * back to the default tenant.
 */
package com.renvanex.gateway.controller.admin;

import com.renvanex.gateway.auth.model.ApiKeyInfo;
import com.renvanex.gateway.auth.service.ApiKeyManager;
import com.renvanex.gateway.shared.exception.DuplicateResourceException;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.renvanex.gateway.tenant.service.TenantService;

import jakarta.servlet.http.HttpSession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/mgmt-676f8cbb0cfc")
public class ApiKeyAdminController {

    private final ApiKeyManager keyManager;
    private final TenantService tenantService;

    public ApiKeyAdminController(ApiKeyManager keyManager, TenantService tenantService) {
        this.keyManager = keyManager;
        this.tenantService = tenantService;
    }

    @GetMapping("/api-keys")
    public ResponseEntity<?> listKeys() {
        // The tenant map is built once per request, so mapping each key needs only a map lookup.
        Map<String, TenantConfig> tenantMap = tenantMap();
        List<Map<String, Object>> result = keyManager.listKeys().stream()
                .map(info -> AdminResponseMapper.toSafeMap(info, tenantMap))
                .collect(Collectors.toList());
        return ResponseEntity.ok(result);
    }

    @GetMapping("/api-keys/values")
    public ResponseEntity<?> listKeyValues(HttpSession session) {
        // Only the presence of the attribute is checked; a session without it gets 401.
        if (session.getAttribute("admin") == null) {
            return ResponseEntity.status(401).body(Map.of("error", "Unauthorized"));
        }

        Map<String, TenantConfig> tenantMap = tenantMap();
        List<Map<String, Object>> result = keyManager.listKeys().stream()
                .filter(info -> info.isActive() && !info.isCanPlatformKey())
                .map(info -> {
                    Map<String, Object> m = AdminResponseMapper.toSafeMap(info, tenantMap);
                    // The prefix is swapped for the full key value, so each entry carries "key"
                    // instead of "keyPrefix".
                    m.remove("keyPrefix");
                    m.put("key", info.getKey());
                    return m;
                })
                .collect(Collectors.toList());
        return ResponseEntity.ok(result);
    }

    @PostMapping("/api-keys")
    public ResponseEntity<?> createKey(@RequestBody Map<String, Object> body) {
        String name = (String) body.get("name");
        if (name == null || name.isBlank()) {
            return ResponseEntity.badRequest().body(Map.of("error", "name is required"));
        }

        // 校验 tenantId:未传则落到默认租户,无默认租户时拒绝创建
        String tenantId = (String) body.get("tenantId");
        // A blank tenantId is treated as absent; a non-blank one must resolve through findTenant
        // or the request gets 400 naming it.
        if (tenantId != null && !tenantId.isBlank()) {
            if (tenantService.findTenant(tenantId) == null) {
                return ResponseEntity.badRequest().body(Map.of("error", "Unknown tenantId: " + tenantId));
            }
        } else {
            tenantId = tenantService.getDefaultTenantId();
            if (tenantId == null) {
                return ResponseEntity.badRequest().body(Map.of("error", "No tenants configured"));
            }
        }

        // Only a JSON boolean true grants the flag; absent, false, null or the string "true" all
        // give false.
        boolean canManageKeys = Boolean.TRUE.equals(body.get("canManageKeys"));

        ApiKeyInfo info;
        try {
            // A duplicate reported by the manager becomes a 400 carrying the exception's message
            // rather than an error status.
            info = keyManager.createKey(name, canManageKeys, tenantId);
        } catch (DuplicateResourceException e) {
            return ResponseEntity.badRequest().body(Map.of("error", e.getMessage()));
        }
        // The tenant is looked up by the id stored on the created key, and the full key is added
        // so the caller receives its value in this response.
        Map<String, Object> result = AdminResponseMapper.toSafeMap(info, tenantService.findTenant(info.getTenantId()));
        result.put("key", info.getKey());
        return ResponseEntity.ok(result);
    }

    @PutMapping("/api-keys/{id}")
    public ResponseEntity<?> updateKey(@PathVariable String id, @RequestBody Map<String, Object> body) {
        // Fields absent from the body become null, and a field sent as JSON null does too, so the
        // manager receives null for anything not supplied.
        Boolean active = body.containsKey("active") ? (Boolean) body.get("active") : null;
        Boolean canManageKeys = body.containsKey("canManageKeys") ? (Boolean) body.get("canManageKeys") : null;
        String tenantId = body.containsKey("tenantId") ? (String) body.get("tenantId") : null;

        // 更新时也校验 tenantId(传了才校验)
        if (tenantId != null && tenantService.findTenant(tenantId) == null) {
            return ResponseEntity.badRequest().body(Map.of("error", "Unknown tenantId: " + tenantId));
        }

        ApiKeyInfo info = keyManager.updateKey(id, active, canManageKeys, tenantId);
        // A null result from the manager is treated as an unknown id and answered with 404.
        if (info == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok(AdminResponseMapper.toSafeMap(info, tenantService.findTenant(info.getTenantId())));
    }

    @DeleteMapping("/api-keys/{id}")
    public ResponseEntity<?> deleteKey(@PathVariable String id) {
        if (keyManager.deleteKey(id)) {
            return ResponseEntity.ok(Map.of("success", true));
        }
        return ResponseEntity.notFound().build();
    }

    /** id → TenantConfig,管理 API 展示 tenantName 用。 */
    private Map<String, TenantConfig> tenantMap() {
        // If two tenants share an id, the later one in getEffectiveTenants overwrites the earlier.
        Map<String, TenantConfig> tenantMap = new HashMap<>();
        for (TenantConfig t : tenantService.getEffectiveTenants()) {
            tenantMap.put(t.getId(), t);
        }
        return tenantMap;
    }
}
