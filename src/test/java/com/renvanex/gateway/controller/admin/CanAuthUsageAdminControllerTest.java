/*
 * Checks that a gateway call identified by the X-User-Id and X-Tenant-Id headers is counted in the
 * can-key-usage admin list under authType UID, with the user's name and a first-seen time filled
 * in.
 */
package com.renvanex.gateway.controller.admin;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.renvanex.gateway.GatewayTestSupport;

import org.junit.jupiter.api.Test;

/** CAN auth usage. */
class CanAuthUsageAdminControllerTest extends GatewayTestSupport {

    @Test
    void uidCallIsCountedUnderTheUserWithItsCipName() {
        syncedTenant("t1");
        // The count is read before the call so the test holds whether or not u2 was already
        // counted; a missing row reads as 0 through MissingNode.
        long before = uidRow("u2").path("callCount").asLong();
        assertThat(call(newClient(), "GET", "/api/cache/status", null, "X-User-Id", "u2", "X-Tenant-Id", "t1").status())
                .isEqualTo(200);
        JsonNode row = uidRow("u2");
        assertThat(row.path("callCount").asLong()).isEqualTo(before + 1);
        assertThat(row.path("name").asText()).isEqualTo("Bob");
        assertThat(row.path("firstSeenAt").asLong()).isPositive();
    }

    /**
     * Scans the whole usage list for the UID row of uid in tenant t1. It returns MissingNode
     * instead of failing, so path() reads give defaults.
     */
    private JsonNode uidRow(String uid) {
        for (JsonNode r : adminCall("GET", M + "/can-key-usage?sortBy=callCount&sortOrder=asc", null).json()) {
            if (r.path("authType").asText().equals("UID") && r.path("tenantId").asText().equals("t1")
                    && r.path("authValue").asText().equals(uid)) return r;
        }
        return MissingNode.getInstance();
    }
}
