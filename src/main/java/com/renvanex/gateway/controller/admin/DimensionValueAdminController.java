/*
 * Admin endpoints that reload the stored values of a tenant's dimensions and report their load
 * status. The refresh handler resolves the target dimension names and reloads each one through
 * DimensionValueLoader. It then rereads that dimension's metadata from DimensionValueRepository to
 * report counts and errors. The status handler only reads that metadata. Both handlers look up the
 * tenant first and answer with an ApiResponse error when it does not exist.
 */
package com.renvanex.gateway.controller.admin;

import com.renvanex.gateway.dimension.repository.DimensionValueRepository;
import com.renvanex.gateway.dimension.service.DimensionValueLoader;
import com.renvanex.gateway.shared.ApiResponse;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.renvanex.gateway.tenant.service.TenantService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 维度取值加载管理接口。
 */
@RestController
@RequestMapping("/mgmt-676f8cbb0cfc")
public class DimensionValueAdminController {

    private final TenantService tenantService;
    private final DimensionValueLoader dimValueLoader;
    private final DimensionValueRepository dimValueRepo;

    public DimensionValueAdminController(TenantService tenantService,
                                         DimensionValueLoader dimValueLoader,
                                         DimensionValueRepository dimValueRepo) {
        this.tenantService = tenantService;
        this.dimValueLoader = dimValueLoader;
        this.dimValueRepo = dimValueRepo;
    }

    @PostMapping("/dim-values/refresh")
    public ApiResponse<Map<String, Object>> refreshDimValues(@RequestBody Map<String, Object> body) {
        String tenantId = (String) body.get("tenantId");
        @SuppressWarnings("unchecked")
        List<String> dims = (List<String>) body.get("dims");
        // force is true only when the body holds the JSON boolean true; a string "true" or a
        // missing key both mean false.
        boolean force = Boolean.TRUE.equals(body.get("force"));

        if (tenantId == null || tenantId.isBlank()) {
            return ApiResponse.error("tenantId 参数必填");
        }
        if (dims == null || dims.isEmpty()) {
            return ApiResponse.error("dims 参数必填，传 [\"all\"] 刷新全部");
        }

        TenantConfig tenant = tenantService.findTenant(tenantId);
        if (tenant == null) return ApiResponse.error("Tenant '" + tenantId + "' not found");

        List<String> targetDims;
        // A list holding just "all" expands to every dimension that already has a metadata row for
        // the tenant, so dimensions without metadata are not included. "all" alongside other names
        // is treated as a literal dimension name.
        if (dims.size() == 1 && "all".equals(dims.get(0))) {
            targetDims = dimValueRepo.findAllMetaByTenant(tenantId).stream()
                    .map(DimensionValueRepository.DimValueMeta::dimName).toList();
        } else {
            targetDims = dims;
        }

        List<Map<String, Object>> refreshed = new ArrayList<>();
        List<Map<String, Object>> failed = new ArrayList<>();
        List<String> skipped = new ArrayList<>();

        long totalStart = System.currentTimeMillis();
        for (String d : targetDims) {
            // Without force, a dimension whose stored status is NOT_RESOLVABLE is skipped and
            // listed by name. A dimension with no metadata at all is still reloaded.
            if (!force) {
                Optional<DimensionValueRepository.DimValueMeta> meta = dimValueRepo.findMeta(tenantId, d);
                if (meta.isPresent() && "NOT_RESOLVABLE".equals(meta.get().status())) {
                    skipped.add(d);
                    continue;
                }
            }
            long start = System.currentTimeMillis();
            // Dimensions are reloaded one after another and each is timed separately. totalTookMs
            // therefore covers all reloads plus the metadata lookups around them.
            DimensionValueLoader.LoadOutcome oc = dimValueLoader.reload(tenant, d);
            long took = System.currentTimeMillis() - start;
            // Metadata is read again after the reload, so the row shows what the loader just
            // stored. valueCount is always copied when metadata exists, while cardinalityHint and
            // the error are added only when non-null.
            Optional<DimensionValueRepository.DimValueMeta> after = dimValueRepo.findMeta(tenantId, d);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("dim", d);
            row.put("status", oc.name());
            row.put("tookMs", took);
            if (after.isPresent()) {
                row.put("valueCount", after.get().valueCount());
                if (after.get().cardinalityHint() != null)
                    row.put("cardinalityHint", after.get().cardinalityHint());
                if (after.get().lastError() != null)
                    row.put("error", after.get().lastError());
            }
            // Only the FAILED outcome goes to the failed list; every other outcome goes to
            // refreshed and is counted in the message. For example, three targets with one skipped
            // and one FAILED give "Refreshed 1 dimension(s)".
            if (oc == DimensionValueLoader.LoadOutcome.FAILED) failed.add(row);
            else refreshed.add(row);
        }
        long totalMs = System.currentTimeMillis() - totalStart;

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("tenantId", tenantId);
        data.put("refreshed", refreshed);
        data.put("failed", failed);
        data.put("skipped", skipped);
        data.put("totalTookMs", totalMs);
        return ApiResponse.ok("Refreshed " + refreshed.size() + " dimension(s)", data);
    }

    @GetMapping("/dim-values/status")
    public ApiResponse<Map<String, Object>> dimValuesStatus(@RequestParam String tenantId) {
        if (tenantService.findTenant(tenantId) == null) {
            return ApiResponse.error("Tenant '" + tenantId + "' not found");
        }
        // ttlExpiresAt is always put in the row, even when null, while valueCount, cardinalityHint
        // and lastError are left out when null.
        List<DimensionValueRepository.DimValueMeta> entries = dimValueRepo.findAllMetaByTenant(tenantId);
        List<Map<String, Object>> out = new ArrayList<>();
        for (DimensionValueRepository.DimValueMeta m : entries) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("dim", m.dimName());
            row.put("status", m.status());
            if (m.valueCount() != null) row.put("valueCount", m.valueCount());
            if (m.cardinalityHint() != null) row.put("cardinalityHint", m.cardinalityHint());
            row.put("ttlExpiresAt", m.ttlExpiresAt());
            if (m.lastError() != null) row.put("lastError", m.lastError());
            out.add(row);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("tenantId", tenantId);
        data.put("entries", out);
        return ApiResponse.ok("OK", data);
    }
}
