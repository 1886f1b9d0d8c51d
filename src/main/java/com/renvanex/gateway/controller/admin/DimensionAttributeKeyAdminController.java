/*
 * Lets admins read and replace a tenant's dimension attribute key selections, split into index
 * keys and display keys for each attribute group. GET combines three things: the keys discovered
 * for the tenant, the built-in baseline keys, and the persisted selections merged with that
 * baseline. PUT parses the body strictly, saves it, and then answers with the same view as GET, so
 * the caller sees the merged result. Both endpoints answer 404 when the tenant is unknown.
 */
package com.renvanex.gateway.controller.admin;

import com.renvanex.gateway.dimension.model.DimensionBaselineAttributes;
import com.renvanex.gateway.dimension.service.DimensionAttributeKeyService;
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
 * 维度属性 key 配置（索引 / 展示），按 {@link AttributeGroups} 分组。
 */
@RestController
@RequestMapping("/mgmt-676f8cbb0cfc/tenants")
public class DimensionAttributeKeyAdminController {

    private final TenantService tenantService;
    private final DimensionAttributeKeyService attributeKeyService;

    public DimensionAttributeKeyAdminController(TenantService tenantService,
                                                DimensionAttributeKeyService attributeKeyService) {
        this.tenantService = tenantService;
        this.attributeKeyService = attributeKeyService;
    }

    @GetMapping("/{id}/dimension-attribute-keys")
    public ResponseEntity<?> get(@PathVariable("id") String tenantId) {
        if (tenantService.findTenant(tenantId) == null) {
            return ResponseEntity.status(404).body(Map.of("error", "Tenant not found"));
        }
        // The available keys come straight from discovery and are not filtered against the
        // selections.
        Map<String, List<String>> available = attributeKeyService.discoverKeys(tenantId);
        TenantAttributeSelections persisted = attributeKeyService.getSelections(tenantId);
        // The baseline is merged into both the index and display selections, so baseline keys
        // always appear as selected even if they were never saved.
        Map<String, Set<String>> idx = mergeBaseline(persisted.indexKeys(), DimensionBaselineAttributes.byGroup());
        Map<String, Set<String>> dsp = mergeBaseline(persisted.displayKeys(), DimensionBaselineAttributes.byGroup());

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("available", available);
        body.put("baselineKeys", DimensionBaselineAttributes.byGroup());
        Map<String, Object> selected = new LinkedHashMap<>();
        selected.put("index", toSortedListMap(idx));
        selected.put("display", toSortedListMap(dsp));
        body.put("selected", selected);
        return ResponseEntity.ok(body);
    }

    @PutMapping("/{id}/dimension-attribute-keys")
    public ResponseEntity<?> put(@PathVariable("id") String tenantId, @RequestBody JsonNode body) {
        if (tenantService.findTenant(tenantId) == null) {
            return ResponseEntity.status(404).body(Map.of("error", "Tenant not found"));
        }
        TenantAttributeSelections sel;
        try {
            // Parse and save failures that throw IllegalArgumentException are both reported as 400
            // with the exception's message; other exception types propagate.
            sel = AttributeKeysJsonCodec.parseStrict(body);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(Map.of("error", e.getMessage()));
        }
        try {
            attributeKeyService.saveSelections(tenantId, sel);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(Map.of("error", e.getMessage()));
        }
        // Builds the response by calling get again instead of echoing the request, so it includes
        // the baseline keys and the discovered keys.
        return get(tenantId);
    }

    /** 在「库里已存选择」基础上合并内置 baseline（幂等）。 */
    private static Map<String, Set<String>> mergeBaseline(Map<String, Set<String>> existing,
                                                          Map<String, Set<String>> baseline) {
        // Copies each stored group into a fresh set, so the persisted sets are not modified. It
        // then adds the baseline keys group by group, creating any group that only the baseline
        // has. Repeating the merge gives the same result because sets ignore duplicates: for
        // example, stored {g:[a]} plus baseline {g:[b], h:[c]} gives {g:[a,b], h:[c]}.
        Map<String, Set<String>> out = new LinkedHashMap<>();
        existing.forEach((g, keys) -> out.put(g, new LinkedHashSet<>(keys)));
        baseline.forEach((g, b) -> out.computeIfAbsent(g, k -> new LinkedHashSet<>()).addAll(b));
        return out;
    }

    private static Map<String, List<String>> toSortedListMap(Map<String, Set<String>> in) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        // Group order comes from AttributeGroups.sort. Within a group, keys keep set insertion
        // order, so stored keys come first and baseline keys follow.
        for (String g : AttributeGroups.sort(in.keySet())) {
            out.put(g, new ArrayList<>(in.get(g)));
        }
        return out;
    }
}
