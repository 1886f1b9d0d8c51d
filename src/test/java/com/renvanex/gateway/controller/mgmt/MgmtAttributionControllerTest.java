/*
 * Tests the attribution management API for tenants t1 and t2, called with one gateway key that is
 * created once and shared by the whole class. It creates, updates and deletes factors, dimensions
 * and correlations of a metric and reads the metric detail and listings. It also checks that ids
 * used under another tenant or metric are not found, and that mismatched or invalid bodies are
 * rejected. Tree bodies and id lookups come from the static helpers of
 * AttributionAdminControllerTest.
 */
package com.renvanex.gateway.controller.mgmt;

import static com.renvanex.gateway.controller.admin.AttributionAdminControllerTest.byId;
import static com.renvanex.gateway.controller.admin.AttributionAdminControllerTest.tree;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.renvanex.gateway.GatewayTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Attribution knowledge through the management API with a manage key. */
class MgmtAttributionControllerTest extends GatewayTestSupport {

    private static final String KEY_NAME = "attribution-mgmt-test";
    /**
     * Static, so it is shared by all tests in the class; it is created on first use in mk.
     */
    private static String key;

    private Resp mk(String tenantId, String method, String path, Object body) {
        // Locking on the class object means only the first caller creates the key when tests run
        // concurrently.
        synchronized (MgmtAttributionControllerTest.class) {
            if (key == null) {
                key = gatewayKey(KEY_NAME, true);
            }
        }
        // Sends the key and the tenant id as headers; paths are relative to /api/mgmt/attribution.
        return call(newClient(), method, "/api/mgmt/attribution" + path, body, "X-API-Key", key, "X-Tenant-Id", tenantId);
    }

    /**
     * Asserts status 200, labelled with the body, and returns the data node.
     */
    private JsonNode ok(Resp r) {
        assertThat(r.status()).as(r.body()).isEqualTo(200);
        return r.json().path("data");
    }

    @Test
    void factorsDimensionsAndCorrelationsAreManagedPerMetric() {
        syncedTenant("t1");
        String p = "/metrics/app_order_share/";
        JsonNode f = ok(mk("t1", "POST", p + "factors", Map.of("name", "mk-share", "isDefault", true,
                "tree", tree("app_order_cnt / order_cnt", "app_order_cnt", "order_cnt"))));
        // updatedBy holds the name of the key that made the change.
        assertThat(f.path("updatedBy").asText()).isEqualTo(KEY_NAME);
        String id = f.path("id").asText();
        // The update also disables the factor, which the detail read below confirms.
        JsonNode u = ok(mk("t1", "PUT", p + "factors/" + id, Map.of("name", "mk-share-2", "enabled", false,
                "tree", tree("app_order_cnt / order_cnt", "app_order_cnt", "order_cnt"))));
        assertThat(u.path("name").asText()).isEqualTo("mk-share-2");
        String d = ok(mk("t1", "POST", p + "dimensions", Map.of("name", "mk-chan",
                "levels", List.of(Map.of("dimensionName", "channel"))))).path("id").asText();
        String c = ok(mk("t1", "POST", p + "correlations", Map.of("relatedMetric", "order_cnt", "direction", "NEGATIVE")))
                .path("id").asText();

        JsonNode detail = ok(mk("t1", "GET", "/metrics/app_order_share", null));
        assertThat(detail.at("/metric/displayName").asText()).isEqualTo("APP订单占比");
        assertThat(byId(detail.path("factors"), id).path("enabled").asBoolean()).isFalse();
        // The detail fills in display names for dimension levels and related metrics from the
        // synced data.
        assertThat(byId(detail.path("dimensions"), d).at("/levels/0/dimensionDisplayName").asText()).isEqualTo("渠道");
        assertThat(byId(detail.path("correlations"), c).path("relatedMetricDisplayName").asText()).isEqualTo("订单数");
        assertThat(ok(mk("t1", "GET", "/metrics", null)).findValuesAsText("name")).contains("app_order_share");
        // The upper-case keyword ORDER_SHARE finds exactly app_order_share.
        assertThat(ok(mk("t1", "GET", "/metrics-page?keyword=ORDER_SHARE", null)).path("items").findValuesAsText("name"))
                .containsExactly("app_order_share");

        ok(mk("t1", "DELETE", p + "correlations/" + c, null));
        assertThat(ok(mk("t1", "GET", p + "correlations", null)).findValuesAsText("id")).doesNotContain(c);
    }

    @Test
    void anotherTenantsOrMetricsIdIsNotFoundAndBodiesAreCrossChecked() {
        syncedTenant("t1");
        syncedTenant("t2");
        String p = "/metrics/order_cnt/factors";
        String id = ok(mk("t1", "POST", p, Map.of("name", "mk-orders", "tree", tree("user_cnt", "user_cnt")))).path("id").asText();
        Map<String, Object> edit = Map.of("name", "x", "tree", tree("user_cnt", "user_cnt"));
        // A t1 factor id used with tenant t2 answers 404, and deleting it under another metric
        // answers "attribution not found".
        assertThat(mk("t2", "PUT", p + "/" + id, edit).status()).isEqualTo(404);
        assertThat(mk("t1", "DELETE", "/metrics/gmv/factors/" + id, null).json().path("message").asText())
                .isEqualTo("attribution not found");
        // A tenantId or metricName in the body must match the path.
        assertThat(mk("t1", "PUT", p + "/" + id, Map.of("tenantId", "t2", "name", "x")).json().path("message").asText())
                .isEqualTo("tenantId mismatch");
        assertThat(mk("t1", "PUT", p + "/" + id, Map.of("metricName", "gmv", "name", "x")).json().path("message").asText())
                .isEqualTo("metricName mismatch");
        assertThat(mk("t1", "POST", p, Map.of("name", "", "tree", tree("user_cnt", "user_cnt"))).json().path("message").asText())
                .isEqualTo("name required");
        assertThat(mk("t1", "POST", p, Map.of("name", "x", "tree", Map.of("items", "x"))).json().path("message").asText())
                .isEqualTo("tree invalid");
        // validate answers 200 with a list of errors instead of rejecting; the factor created
        // above makes order_cnt depend on user_cnt, so a user_cnt tree on order_cnt closes a
        // cycle.
        assertThat(ok(mk("t1", "POST", "/metrics/user_cnt/factors/validate", Map.of("tree", tree("order_cnt", "order_cnt"))))
                .toString()).isEqualTo("{\"valid\":false,\"errors\":[\"circular dependency: user_cnt -> order_cnt -> user_cnt\"]}");
    }
}
