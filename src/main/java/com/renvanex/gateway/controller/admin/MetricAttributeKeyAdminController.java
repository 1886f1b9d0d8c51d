package com.renvanex.gateway.controller.admin;

import com.renvanex.gateway.metric.model.BaselineAttributes;
import com.renvanex.gateway.metric.service.MetricAttributeKeyService;
import com.renvanex.gateway.tenant.model.AttributeGroups;
import com.renvanex.gateway.tenant.model.TenantAttributeSelections;
import com.renvanex.gateway.tenant.service.AttributeKeysJsonCodec;
import com.renvanex.gateway.tenant.service.TenantService;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Admin REST API for managing which attribute keys are indexed and displayed
 * per tenant, grouped by attribute group.
 *
 * <p>Each tenant has two key-selection lists per group:
 * <ul>
 *   <li><b>index</b> — keys selected for indexing</li>
 *   <li><b>display</b> — keys selected for display</li>
 * </ul>
 * Baseline attributes from {@link BaselineAttributes} are always merged
 * into both lists in the returned selections.
 *
 * @see MetricAttributeKeyService
 * @see TenantAttributeSelections
 */
@RestController
@RequestMapping("/mgmt-676f8cbb0cfc/tenants")
public class MetricAttributeKeyAdminController {

    private final TenantService tenantService;
    private final MetricAttributeKeyService attributeKeyService;

    public MetricAttributeKeyAdminController(TenantService tenantService,
                                              MetricAttributeKeyService attributeKeyService) {
        this.tenantService = tenantService;
        this.attributeKeyService = attributeKeyService;
    }

    /**
     * Return the available attribute keys across all groups plus the current
     * selections (merged with baseline).
     *
     * @param tenantId the tenant identifier
     * @return map with {@code available} (group → key list), {@code baselineKeys},
     *         and {@code selected} (with {@code index} and {@code display} sub-maps)
     */
    @GetMapping("/{id}/metric-attribute-keys")
    public ResponseEntity<?> get(@PathVariable("id") String tenantId) {
        if (tenantService.findTenant(tenantId) == null) {
            // Unlike the JDBC endpoints, this 404 carries an error body.
            return ResponseEntity.status(404).body(Map.of("error", "Tenant not found"));
        }
        Map<String, List<String>> available = attributeKeyService.discoverKeys(tenantId);
        TenantAttributeSelections persisted = attributeKeyService.getSelections(tenantId);

        // Baseline keys are merged into both lists for the response only; the persisted selections
        // themselves are left unchanged.
        Map<String, Set<String>> idx = mergeBaseline(persisted.indexKeys(), BaselineAttributes.byGroup());
        Map<String, Set<String>> dsp = mergeBaseline(persisted.displayKeys(), BaselineAttributes.byGroup());

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("available", available);
        // The baseline is returned separately so the client can tell which selected keys come from
        // it.
        body.put("baselineKeys", BaselineAttributes.byGroup());
        Map<String, Object> selected = new LinkedHashMap<>();
        selected.put("index", toSortedListMap(idx));
        selected.put("display", toSortedListMap(dsp));
        body.put("selected", selected);
        return ResponseEntity.ok(body);
    }

    /**
     * Save the full selection set for a tenant. Invalid selections are
     * rejected with 400.
     *
     * @param tenantId the tenant identifier
     * @param body JSON body with {@code index} and {@code display} sub-maps
     *             (group → key list)
     * @return the saved selections in the same format as {@link #get}
     */
    @PutMapping("/{id}/metric-attribute-keys")
    public ResponseEntity<?> put(@PathVariable("id") String tenantId,
                                   @RequestBody JsonNode body) {
        if (tenantService.findTenant(tenantId) == null) {
            return ResponseEntity.status(404).body(Map.of("error", "Tenant not found"));
        }
        TenantAttributeSelections sel;
        try {
            // Parsing and service validation fail separately, and both map an
            // IllegalArgumentException to 400 with its message.
            sel = AttributeKeysJsonCodec.parseStrict(body);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(Map.of("error", e.getMessage()));
        }
        try {
            attributeKeyService.saveSelections(tenantId, sel);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(Map.of("error", e.getMessage()));
        }
        // The response is read back through get, so it shows baseline keys and ordered groups, not
        // the request body.
        return get(tenantId);
    }

    private static Map<String, Set<String>> mergeBaseline(Map<String, Set<String>> existing,
                                                            Map<String, Set<String>> baseline) {
        Map<String, Set<String>> out = new LinkedHashMap<>();
        // Each set is copied so adding baseline keys never alters the persisted selections.
        existing.forEach((g, keys) -> out.put(g, new LinkedHashSet<>(keys)));
        // Persisted keys come first and baseline keys are appended without duplicates, e.g.
        // persisted {a, b} and baseline {b, c} give [a, b, c]. A group present only in the
        // baseline is added as well.
        baseline.forEach((g, b) -> out.computeIfAbsent(g, k -> new LinkedHashSet<>()).addAll(b));
        return out;
    }

    private static Map<String, List<String>> toSortedListMap(Map<String, Set<String>> in) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        // Only the groups are ordered, by AttributeGroups.sort; keys within a group keep their
        // merge order.
        for (String g : AttributeGroups.sort(in.keySet())) {
            out.put(g, new ArrayList<>(in.get(g)));
        }
        return out;
    }
}
