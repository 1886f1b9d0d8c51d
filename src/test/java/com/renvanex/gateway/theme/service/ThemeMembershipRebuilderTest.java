package com.renvanex.gateway.theme.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.renvanex.gateway.GatewayTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** J43: a sync rebuilds the membership of themes that select whole categories. */
class ThemeMembershipRebuilderTest extends GatewayTestSupport {

    @Test
    void syncExpandsASelectedCategoryIntoItsMetrics() {
        syncedTenant("t2");
        // a re-created t2 has no synced data yet: its category selection expands to nothing
        assertThat(adminCall("DELETE", M + "/tenants/t2", null).status()).isEqualTo(200);
        assertThat(adminCall("POST", M + "/tenants", Map.of("id", "t2", "name", "Tenant t2",
                "authType", "APIKEY", "authValue", "t2-service-key")).status()).isEqualTo(200);
        String id = adminCall("POST", M + "/themes", Map.of("tenantId", "t2", "name", "rebuild-" + System.nanoTime()))
                .json().path("data").path("id").asText();
        adminCall("POST", M + "/themes/" + id + "/metric-categories", Map.of("categories", List.of(Map.of("categoryId", "1"))));
        assertThat(adminCall("GET", M + "/themes/" + id, null).json().path("data").path("metricCount").asInt()).isZero();

        assertThat(adminCall("POST", M + "/tenants/t2/sync", null).json().path("success").asBoolean()).isTrue();
        Resp members = adminCall("GET", M + "/themes/" + id + "/members/metrics", null);
        assertThat(members.json().path("data").path("data").findValuesAsText("metricName")).containsExactly("ship_cnt");
        assertThat(userCall("t2", "GET", "/api/themes/" + id, null).json().path("data").path("metricCount").asInt()).isEqualTo(1);
        adminCall("DELETE", M + "/themes/" + id, null);
    }
}
