/*
 * Confirms that requests under /api/can are relayed upstream with the caller's identity and that
 * upstream answers reach the client unchanged, covering metric detail, the category tree,
 * dimension listing, dimension values and a dimension that does not exist. A second test checks
 * that an error raised by the gateway itself, here a missing credential, uses the same envelope
 * with code, success and traceId.
 */
package com.renvanex.gateway.controller.openapi;

import static org.assertj.core.api.Assertions.assertThat;

import com.renvanex.gateway.GatewayTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** CAN pass-through under /api/can with the caller's UID. */
class CanPassthroughControllerTest extends GatewayTestSupport {

    @BeforeEach
    void synced() {
        syncedTenant("t1");
    }

    @Test
    void canAnswersComeBackUnchanged() {
        // metricNames is repeated as a query parameter, and the reply keeps the requested order.
        JsonNode batch = userCall("t1", "GET", "/api/can/metrics/batchDetail?metricNames=aov&metricNames=gmv", null).json();
        assertThat(batch.path("success").asBoolean()).isTrue();
        assertThat(batch.path("data").findValuesAsText("metricName")).containsExactly("aov", "gmv");
        assertThat(batch.path("data").get(1).path("caliber").path("expr").asText()).isEqualTo("SUM(amount)");

        JsonNode tree = userCall("t1", "GET", "/api/can/metrics/treeList", null).json();
        assertThat(tree.get(0).path("children").get(0).path("name").asText()).isEqualTo("订单");

        JsonNode dims = userCall("t1", "POST", "/api/can/dimension/list",
                Map.of("keyword", "省", "pager", Map.of("pageNumber", 1, "pageSize", 10))).json();
        // The dimension list nests its rows under data.data, exactly as returned upstream.
        assertThat(dims.path("data").path("data").findValuesAsText("dimName")).containsExactly("province");

        JsonNode values = userCall("t1", "POST", "/api/can/dimension/values",
                Map.of("dimName", "province", "pageNumber", 1, "pageSize", 10, "dimValueKeyword", "jiang")).json();
        // Values come back as a table keyed by dimension name with one single-element array per
        // row; jiang matches both Jiangsu and Zhejiang, so the match ignores case.
        assertThat(values.path("data").path("table").path("province").toString()).isEqualTo("[[\"Jiangsu\"],[\"Zhejiang\"]]");

        JsonNode missing = userCall("t1", "GET", "/api/can/dimension/detail?dimName=nosuch", null).json();
        // An upstream not-found answer is passed through as its own body with errorMsg rather than
        // turned into a gateway error.
        assertThat(missing.path("errorMsg").asText()).isEqualTo("dimension not found: nosuch");
    }

    @Test
    void gatewayErrorsUseTheCanEnvelope() {
        Resp r = call(newClient(), "GET", "/api/can/metrics/treeList", null);
        assertThat(r.status()).isEqualTo(401);
        assertThat(r.json().path("code").asText()).isEqualTo("401");
        // asBoolean(true) defaults to true when the field is missing, so this passes only when
        // success is present and false.
        assertThat(r.json().path("success").asBoolean(true)).isFalse();
        assertThat(r.json().has("traceId")).isTrue();
    }
}
