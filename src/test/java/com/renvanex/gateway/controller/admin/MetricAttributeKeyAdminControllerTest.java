/*
 * Checks the per-tenant metric attribute keys. The GET offers keys per group and a BASE plus
 * BUSINESS baseline, and a PUT merges selected index keys with that baseline and stores display
 * keys. Metric search then matches through the selected key and prints display attributes, and the
 * selection survives a tenant sync. Malformed bodies and an unknown tenant are rejected, and the
 * finally block resets both selections to empty.
 */
package com.renvanex.gateway.controller.admin;

import static org.assertj.core.api.Assertions.assertThat;

import com.renvanex.gateway.GatewayTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Metric attribute keys: offered keys, baseline, saved selection, search text. */
class MetricAttributeKeyAdminControllerTest extends GatewayTestSupport {

    private static final String KEYS = M + "/tenants/t1/metric-attribute-keys";

    @Test
    void selectedKeysAreSavedMergedWithTheBaselineAndUsedBySearch() {
        syncedTenant("t1");
        JsonNode get = adminCall("GET", KEYS, null).json();
        assertThat(get.at("/available/TECHNOLOGY").toString()).contains("\"dataSource\"");
        assertThat(get.path("baselineKeys").toString())
                .isEqualTo("{\"BASE\":[\"metricName\",\"metricDisplayName\"],\"BUSINESS\":[\"businessCaliber\"]}");
        // Before any selection demo_pg finds nothing, so the later hit comes through the
        // TECHNOLOGY.dataSource key.
        assertThat(userCall("t1", "GET", "/api/metrics/search?keyword=demo_pg", null).body()).startsWith("No metrics found");
        try {
            JsonNode put = adminCall("PUT", KEYS, Map.of("index", Map.of("TECHNOLOGY", List.of("dataSource")),
                    "display", Map.of("MANAGE", List.of("securityLevel")))).json();
            // In the merged index the baseline groups come first, followed by the selected
            // TECHNOLOGY group.
            assertThat(put.at("/selected/index").toString()).isEqualTo("{\"BASE\":[\"metricName\",\"metricDisplayName\"],"
                    + "\"BUSINESS\":[\"businessCaliber\"],\"TECHNOLOGY\":[\"dataSource\"]}");
            assertThat(put.at("/selected/display/MANAGE").toString()).isEqualTo("[\"securityLevel\"]");
            // The chosen MANAGE.securityLevel display key is printed under the gmv hit.
            assertThat(userCall("t1", "GET", "/api/metrics/search?keyword=demo_pg", null).body())
                    .contains("- gmv | 成交金额 | 已下单订单的金额合计 [ATOMIC] (5 dims)\n  · MANAGE.securityLevel: internal");
            // the selection is stored with the tenant and applied again by the next sync
            assertThat(adminCall("POST", M + "/tenants/t1/sync", null).json().path("success").asBoolean()).isTrue();
            assertThat(userCall("t1", "GET", "/api/metrics/search?keyword=demo_pg", null).body()).contains("- gmv | 成交金额");

            // A group value sent as a string instead of an array gets 400 naming the field path.
            Resp notArray = adminCall("PUT", KEYS, Map.of("index", Map.of("TECHNOLOGY", "dataSource")));
            assertThat(notArray.status()).isEqualTo(400);
            assertThat(notArray.json().path("error").asText()).isEqualTo("`index.TECHNOLOGY` must be a JSON array");
            // A blank key inside a group is refused with the group named in the error.
            assertThat(adminCall("PUT", KEYS, Map.of("index", Map.of("TECHNOLOGY", List.of(" ")))).json().path("error")
                    .asText()).isEqualTo("Empty key in group TECHNOLOGY");
            // An unknown tenant gets 404.
            assertThat(adminCall("GET", M + "/tenants/no-such-tenant/metric-attribute-keys", null).status()).isEqualTo(404);
        } finally {
            adminCall("PUT", KEYS, Map.of("index", Map.of(), "display", Map.of()));
        }
    }
}
