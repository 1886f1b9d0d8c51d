/*
 * Admin endpoints list usage records from CanAuthUsageRepository, passing the optional sortBy and
 * sortOrder parameters straight to the repository. Before mapping, each record with auth type UID
 * takes as its name the username that CipUserLookupService returns for its auth value, fetched in
 * one batched call. Both endpoints map records with AdminResponseMapper.toSafeCanKeyUsage against
 * a tenant map built per request. The values endpoint first requires the admin session attribute
 * and passes true as the last argument; the plain one passes false.
 */
package com.renvanex.gateway.controller.admin;

import com.renvanex.gateway.auth.model.CanAuthUsageRecord;
import com.renvanex.gateway.auth.repository.CanAuthUsageRepository;
import com.renvanex.gateway.jdbc.cip.CipUserLookupService;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.renvanex.gateway.tenant.service.TenantService;

import jakarta.servlet.http.HttpSession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/mgmt-676f8cbb0cfc")
public class CanAuthUsageAdminController {

    private final TenantService tenantService;
    private final CanAuthUsageRepository canAuthUsageRepository;
    private final CipUserLookupService cipUserLookupService;

    public CanAuthUsageAdminController(TenantService tenantService,
                                       CanAuthUsageRepository canAuthUsageRepository,
                                       CipUserLookupService cipUserLookupService) {
        this.tenantService = tenantService;
        this.canAuthUsageRepository = canAuthUsageRepository;
        this.cipUserLookupService = cipUserLookupService;
    }

    @GetMapping("/can-key-usage")
    public ResponseEntity<?> listCanKeyUsage(@RequestParam(required = false) String sortBy,
                                             @RequestParam(required = false) String sortOrder) {
        Map<String, TenantConfig> tenantMap = tenantMap();
        List<Map<String, Object>> result = loadUsageRecords(sortBy, sortOrder).stream()
                .map(rec -> AdminResponseMapper.toSafeCanKeyUsage(rec, tenantMap, false))
                .collect(Collectors.toList());
        return ResponseEntity.ok(result);
    }

    @GetMapping("/can-key-usage/values")
    public ResponseEntity<?> listCanKeyUsageValues(HttpSession session,
                                                   @RequestParam(required = false) String sortBy,
                                                   @RequestParam(required = false) String sortOrder) {
        // Only the presence of the attribute is checked; without it the request gets 401 and no
        // records are read.
        if (session.getAttribute("admin") == null) {
            return ResponseEntity.status(401).body(Map.of("error", "Unauthorized"));
        }

        Map<String, TenantConfig> tenantMap = tenantMap();
        List<Map<String, Object>> result = loadUsageRecords(sortBy, sortOrder).stream()
                .map(rec -> AdminResponseMapper.toSafeCanKeyUsage(rec, tenantMap, true))
                .collect(Collectors.toList());
        return ResponseEntity.ok(result);
    }

    private List<CanAuthUsageRecord> loadUsageRecords(String sortBy, String sortOrder) {
        List<CanAuthUsageRecord> records = canAuthUsageRepository.findAll(sortBy, sortOrder);
        // All UID auth values go to the lookup in one call, duplicates included, and an empty list
        // is passed when there are no UID records.
        Map<String, String> usernames = cipUserLookupService.findUsernamesByUserIds(
                records.stream()
                        .filter(rec -> "UID".equals(rec.getAuthType()))
                        .map(CanAuthUsageRecord::getAuthValue)
                        .collect(Collectors.toList())
        );
        for (CanAuthUsageRecord record : records) {
            // Records of any other auth type keep the name they were loaded with.
            if (!"UID".equals(record.getAuthType())) {
                continue;
            }
            String username = usernames.get(record.getAuthValue());
            // A missing or blank username leaves the stored name in place instead of blanking it.
            if (username != null && !username.isBlank()) {
                record.setName(username);
            }
        }
        // Names are set on the loaded record objects themselves, so the returned list is the
        // repository's list with those changes.
        return records;
    }

    /** id → TenantConfig,管理 API 展示 tenantName 用。 */
    private Map<String, TenantConfig> tenantMap() {
        Map<String, TenantConfig> tenantMap = new HashMap<>();
        // If two tenants share an id, the later one in getEffectiveTenants overwrites the earlier.
        for (TenantConfig t : tenantService.getEffectiveTenants()) {
            tenantMap.put(t.getId(), t);
        }
        return tenantMap;
    }
}
