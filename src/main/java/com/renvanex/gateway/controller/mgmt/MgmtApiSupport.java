/*
 * Stateless helpers that management controllers call per request. targetTenantId and updatedBy
 * read attributes stored on the request by ApiKeyFilter. The two require methods throw
 * GatewayValidationException when a body value contradicts the tenant or metric already fixed by
 * header or path.
 */
package com.renvanex.gateway.controller.mgmt;

import com.renvanex.gateway.auth.ApiKeyFilter;
import com.renvanex.gateway.auth.model.ApiKeyInfo;
import com.renvanex.gateway.shared.exception.GatewayValidationException;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

/**
 * 管理控制台（/api/mgmt）各控制器共用的请求辅助：目标租户、body 一致性校验与操作人。
 */
@Component
public class MgmtApiSupport {

    /** ApiKeyFilter 写入的目标租户；缺失或空白时返回 400。 */
    public String targetTenantId(HttpServletRequest req) {
        // The cast assumes that the attribute, when present, is a String.
        String tenantId = (String) req.getAttribute(ApiKeyFilter.ATTR_TENANT_ID);
        if (tenantId == null || tenantId.isBlank()) {
            throw new GatewayValidationException("X-Tenant-Id header is required");
        }
        return tenantId;
    }

    /** body 未给 tenantId（null/空白）时放行；给了但与目标租户不同时返回 400。 */
    public void requireSameTenant(String bodyTenantId, String targetTenantId) {
        // Example: body "t2" with target "t1" throws, while a body of "" or null with target "t1"
        // passes. The comparison is exact and case-sensitive.
        if (bodyTenantId != null && !bodyTenantId.isBlank() && !bodyTenantId.equals(targetTenantId)) {
            throw new GatewayValidationException("tenantId mismatch");
        }
    }

    /** body 未给 metricName（null/空白）时放行；给了但与路径中的不同时返回 400。 */
    public void requireSameMetric(String bodyMetricName, String pathMetricName) {
        if (bodyMetricName != null && !bodyMetricName.isBlank() && !bodyMetricName.equals(pathMetricName)) {
            throw new GatewayValidationException("metricName mismatch");
        }
    }

    /** 操作人：API Key 的名称（非空白时），否则为 "system"；不返回 key 本身。 */
    public String updatedBy(HttpServletRequest req) {
        Object info = req.getAttribute(ApiKeyFilter.ATTR_API_KEY_INFO);
        // The instanceof pattern also covers a missing attribute, which falls through to the
        // default.
        if (info instanceof ApiKeyInfo keyInfo && keyInfo.getName() != null && !keyInfo.getName().isBlank()) {
            return keyInfo.getName();
        }
        return "system";
    }
}
