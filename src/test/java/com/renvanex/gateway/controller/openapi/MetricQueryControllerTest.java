/*
 * Checks that POST /api/metrics/query turns a request of metrics, dimensions and filters into CSV
 * text whose header uses display names, and that failures reported by the query backend come back
 * as 400 with a single ERROR: line. Tenant t1 is synced before each test. Bodies are compared
 * exactly, so row order, number formatting and separators are all part of what is tested.
 */
package com.renvanex.gateway.controller.openapi;

import static org.assertj.core.api.Assertions.assertThat;

import com.renvanex.gateway.GatewayTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Metric query through the CAN query API, rendered as CSV. */
class MetricQueryControllerTest extends GatewayTestSupport {

    @BeforeEach
    void synced() {
        syncedTenant("t1");
    }

    @Test
    void queryIsRenderedAsCsvWithDisplayNames() {
        Resp r = userCall("t1", "POST", "/api/metrics/query",
                Map.of("metrics", List.of("gmv", "order_cnt_d"), "dimensions", List.of("province")));
        assertThat(r.status()).isEqualTo(200);
        // Rows come in province order, and numbers keep their own form: amounts such as 93.0 stay
        // decimals while counts print as integers.
        assertThat(r.body()).isEqualTo("""
                省份,成交金额,订单数
                Guangdong,425.5,3
                Jiangsu,250.25,3
                Shanghai,93.0,2
                Zhejiang,395.4,4""");
    }

    @Test
    void nullValuesPrintAsNaAndFiltersPassThrough() {
        Resp r = userCall("t1", "POST", "/api/metrics/query", Map.of("metrics", List.of("aov", "app_order_cnt"),
                "dimensions", List.of("channel"),
                "filters", List.of(Map.of("dimension", "province", "operator", "IN", "values", List.of("Jiangsu", "Zhejiang")))));
        // The IN filter keeps only Jiangsu and Zhejiang rows; web has no APP order count, so that
        // cell prints N/A rather than staying empty or showing zero.
        assertThat(r.body()).isEqualTo("渠道,客单价,APP订单数\napp,97.6625,4\nweb,85.0,N/A");
    }

    @Test
    void upstreamFailureIs400WithItsMessage() {
        Resp unknown = userCall("t1", "POST", "/api/metrics/query", Map.of("metrics", List.of("nosuch")));
        assertThat(unknown.status()).isEqualTo(400);
        assertThat(unknown.body()).isEqualTo("ERROR: [Semantic] metric not found: nosuch");
        // An empty metrics list is refused by the backend too, with its own message.
        assertThat(userCall("t1", "POST", "/api/metrics/query", Map.of("metrics", List.of())).body())
                .isEqualTo("ERROR: [Semantic] metrics is required");
        // u9 is sent on a fresh client with its own headers, so the request carries a user the
        // backend rejects, and the authentication message is passed through unchanged.
        Resp stranger = call(newClient(), "POST", "/api/metrics/query", Map.of("metrics", List.of("gmv")),
                "X-User-Id", "u9", "X-Tenant-Id", "t1");
        assertThat(stranger.body()).isEqualTo("ERROR: [Semantic] authentication failed");
    }
}
