/*
 * Checks whether CAN accepts a user ID for a tenant. It builds a temporary TenantConfig with auth
 * type UID and the user ID as auth value, calls /user/queryUserList, and reads the success flag.
 */
package com.renvanex.gateway.can.client;

import com.renvanex.gateway.tenant.model.TenantConfig;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * CAN platform user validation
 */
@Component
public class CanUserClient {

    private static final Logger log = LoggerFactory.getLogger(CanUserClient.class);
    private final CanHttpClient http;

    public CanUserClient(CanHttpClient http) {
        this.http = http;
    }

    /**
     * Validate UID legitimacy: Call the user list interface and check if the call is successful.
     */
    public boolean validateUser(String tenantId, String userId) {
        // Only id and the auth fields are set; every other TenantConfig field keeps its default.
        TenantConfig tenant = new TenantConfig();
        tenant.setId(tenantId);
        tenant.setAuthType("UID");
        tenant.setAuthValue(userId);
        try {
            JsonNode body = http.getAnymetrics(tenant, "/user/queryUserList", Map.of(), null, null);
            // Unlike the metric clients, a missing success field here counts as failure: the
            // result is true only when success is present and reads as true.
            return body != null && body.has("success") && body.get("success").asBoolean(false);
        } catch (Exception e) {
            log.warn("User validation failed [tenant={}, userId={}]: {}", tenantId, userId, e.getMessage());
            return false;
        }
    }

}
