/*
 * Admin REST endpoints manage attribution knowledge for a tenant's metrics. They list configured
 * metric names and read the knowledge for one metric. They also create, update, delete factor,
 * dimension and correlation entries, each call delegating directly to AttributionService. Write
 * calls pass the session's adminUser as the operator name, or "system" when it is absent. Request
 * flags are normalized before delegation: isDefault counts only when true, and enabled counts
 * unless explicitly false. Every result is wrapped with ApiResponse.ok and a short message.
 */
package com.renvanex.gateway.controller.admin;

import com.renvanex.gateway.attribution.dto.CorrelationSaveRequest;
import com.renvanex.gateway.attribution.dto.DimensionSaveRequest;
import com.renvanex.gateway.attribution.dto.FactorSaveRequest;
import com.renvanex.gateway.attribution.dto.FactorValidateRequest;
import com.renvanex.gateway.attribution.model.AttributionKnowledgeResponse;
import com.renvanex.gateway.attribution.service.AttributionService;
import com.renvanex.gateway.shared.ApiResponse;
import com.renvanex.gateway.shared.exception.GatewayValidationException;

import jakarta.servlet.http.HttpSession;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 归因知识配置管理 API。
 */
@RestController
@RequestMapping("/mgmt-676f8cbb0cfc/attribution")
public class AttributionAdminController {

    private final AttributionService service;

    public AttributionAdminController(AttributionService service) {
        this.service = service;
    }

    /**
     * tenantId is a required request parameter, so a request without it is rejected by Spring
     * before this method runs.
     */
    @GetMapping
    public ApiResponse<List<String>> list(@RequestParam String tenantId) {
        return ApiResponse.ok("ok", service.listConfiguredMetricNames(tenantId));
    }

    /**
     * knowledgeType defaults to "all" and onlyDefault to false.
     */
    @GetMapping("/{metricName}")
    public ApiResponse<AttributionKnowledgeResponse> detail(@PathVariable String metricName,
                                                             @RequestParam String tenantId,
                                                             @RequestParam(defaultValue = "all") String knowledgeType,
                                                             @RequestParam(defaultValue = "false") boolean onlyDefault) {
        // The last argument to readKnowledge is the literal true, whatever the request contains.
        return ApiResponse.ok("ok",
                service.readKnowledge(tenantId, metricName, knowledgeType, onlyDefault, true));
    }

    // ========== Factor ==========

    @PostMapping("/factors")
    public ApiResponse<String> createFactor(@RequestBody FactorSaveRequest req, HttpSession s) {
        // isDefault null or false gives false, while enabled null or true gives true. Example: a
        // body with no enabled field creates an enabled factor, and only "enabled": false creates
        // a disabled one.
        String id = service.createFactor(req.tenantId(), req.metricName(), req.name(),
                Boolean.TRUE.equals(req.isDefault()), req.enabled() == null || req.enabled(),
                req.tree(), req.remark(), username(s));
        return ApiResponse.ok("created", id);
    }

    @PutMapping("/factors/{id}")
    public ApiResponse<Void> updateFactor(@PathVariable String id, @RequestBody FactorSaveRequest req, HttpSession s) {
        // Only the path id selects the factor; tenantId and metricName in the body are not passed
        // on.
        service.updateFactor(id, req.name(), Boolean.TRUE.equals(req.isDefault()),
                req.enabled() == null || req.enabled(), req.tree(), req.remark(), username(s));
        return ApiResponse.ok("updated");
    }

    @DeleteMapping("/factors/{id}")
    public ApiResponse<Void> deleteFactor(@PathVariable String id) {
        // The "deleted" response is built once the service call returns; any exception it throws
        // propagates instead.
        service.deleteFactor(id);
        return ApiResponse.ok("deleted");
    }

    @PostMapping("/factors/validate")
    public ApiResponse<Map<String, Object>> validateFactor(@RequestBody FactorValidateRequest req) {
        // A GatewayValidationException is reported as valid:false with its message as the single
        // error, still inside an ok response; other exceptions propagate.
        try {
            service.validateFactor(req.tenantId(), req.metricName(), req.tree());
            return ApiResponse.ok("ok", Map.of("valid", true, "errors", List.of()));
        } catch (GatewayValidationException ex) {
            return ApiResponse.ok("ok", Map.of("valid", false, "errors", List.of(ex.getMessage())));
        }
    }

    // ========== Dimension ==========

    @PostMapping("/dimensions")
    public ApiResponse<String> createDimension(@RequestBody DimensionSaveRequest req, HttpSession s) {
        // Dimensions use the same isDefault and enabled normalization as factors and carry levels
        // instead of a tree.
        String id = service.createDimension(req.tenantId(), req.metricName(), req.name(),
                Boolean.TRUE.equals(req.isDefault()), req.enabled() == null || req.enabled(),
                req.levels(), req.remark(), username(s));
        return ApiResponse.ok("created", id);
    }

    @PutMapping("/dimensions/{id}")
    public ApiResponse<Void> updateDimension(@PathVariable String id, @RequestBody DimensionSaveRequest req, HttpSession s) {
        service.updateDimension(id, req.name(), Boolean.TRUE.equals(req.isDefault()),
                req.enabled() == null || req.enabled(), req.levels(), req.remark(), username(s));
        return ApiResponse.ok("updated");
    }

    @DeleteMapping("/dimensions/{id}")
    public ApiResponse<Void> deleteDimension(@PathVariable String id) {
        service.deleteDimension(id);
        return ApiResponse.ok("deleted");
    }

    // ========== Correlation ==========

    @PostMapping("/correlations")
    public ApiResponse<String> createCorrelation(@RequestBody CorrelationSaveRequest req, HttpSession s) {
        // Correlations have no isDefault flag; they link metricName to relatedMetric with a
        // direction and description.
        String id = service.createCorrelation(req.tenantId(), req.metricName(), req.relatedMetric(),
                req.direction(), req.description(), req.enabled() == null || req.enabled(), username(s));
        return ApiResponse.ok("created", id);
    }

    @PutMapping("/correlations/{id}")
    public ApiResponse<Void> updateCorrelation(@PathVariable String id, @RequestBody CorrelationSaveRequest req, HttpSession s) {
        // Only direction, description and enabled are passed on; metric names in the body are
        // ignored here.
        service.updateCorrelation(id, req.direction(), req.description(),
                req.enabled() == null || req.enabled(), username(s));
        return ApiResponse.ok("updated");
    }

    @DeleteMapping("/correlations/{id}")
    public ApiResponse<Void> deleteCorrelation(@PathVariable String id) {
        service.deleteCorrelation(id);
        return ApiResponse.ok("deleted");
    }

    private String username(HttpSession s) {
        // A null session or a missing attribute yields "system"; any other attribute value is used
        // through toString.
        Object u = s != null ? s.getAttribute("adminUser") : null;
        return u != null ? u.toString() : "system";
    }
}
