/*
 * Checks the breakdown endpoint's text output for t1 users: composite, derived and temporary
 * metrics print as a tree with node kind and dimension counts, atomic metrics report that no
 * breakdown exists, and a comma-separated list prints one labelled block per name. A missing
 * parameter and upstream errors answer 400, and a request carrying an unknown user id is refused
 * upstream.
 */
package com.renvanex.gateway.controller.openapi;

import static org.assertj.core.api.Assertions.assertThat;

import com.renvanex.gateway.GatewayTestSupport;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Metric breakdown through CAN /attribution/breakdown. */
class MetricBreakdownControllerTest extends GatewayTestSupport {

    @BeforeEach
    void synced() {
        syncedTenant("t1");
    }

    private Resp breakdown(String metric) {
        return userCall("t1", "GET", "/api/metrics/breakdown?metric=" + metric, null);
    }

    @Test
    void compositeMetricIsShownAsATree() {
        // aov resolves to aov_d; the root shows its expression, and children are drawn with ├ for
        // all but the last and └ for the last.
        Resp r = breakdown("aov");
        assertThat(r.status()).isEqualTo(200);
        assertThat(r.body()).isEqualTo("""
                Metric breakdown for 'aov_d' (客单价), 3 node(s):
                - aov_d | 客单价 | expr=[gmv_d] / [order_cnt_d] (4 dims) [COMPOSITE]
                ├ gmv_d | 成交金额 (leaf, 5 dims) [ATOMIC]
                └ order_cnt_d | 订单数 (leaf, 4 dims) [ATOMIC]

                Use metric_dimensions tool to get dimension details for any node.""");
    }

    @Test
    void derivedAndTemporaryNodesAndAtomicMetrics() {
        assertThat(breakdown("app_order_cnt").body()).contains(
                "- app_order_cnt_d | APP订单数 | expr=[order_cnt_d] (4 dims) [DERIVED]\n└ order_cnt_d | 订单数 (leaf, 4 dims)");
        // A temporary node nests its own child under a │ continuation, and its filter is listed in
        // a separate section after the tree.
        assertThat(breakdown("app_order_share").body()).contains("4 node(s):\n",
                "├ app_cnt_tmp | expr=[order_cnt_d] [TEMP]\n│  └ order_cnt_d | 订单数 (leaf, 4 dims) [ATOMIC]\n└ order_cnt_d",
                "# Temporary metric definitions:\n- app_cnt_tmp <- order_cnt_d, filters: channel = 'app'\n");
        // gmv is atomic, so no tree is printed.
        assertThat(breakdown("gmv").body()).isEqualTo("No breakdown available for metric 'gmv'.");
        // Each result is prefixed with its name in brackets and separated by a blank line, and the
        // hint closes the whole reply.
        String batch = breakdown("aov_d,gmv").body();
        assertThat(batch).startsWith("[aov_d] Metric breakdown for 'aov_d' (客单价), 3 node(s):\n")
                .contains("\n\n[gmv] No breakdown available for metric 'gmv'.\n\n")
                .endsWith("Use metric_dimensions tool to get dimension details for any node.");
    }

    @Test
    void missingParameterAndUpstreamErrorsAre400() {
        // An empty metric value counts as a missing parameter.
        Resp none = breakdown("");
        assertThat(none.status()).isEqualTo(400);
        assertThat(none.body()).startsWith("ERROR: missing 'metric' parameter");
        Resp unknown = breakdown("nosuch");
        assertThat(unknown.status()).isEqualTo(400);
        assertThat(unknown.body()).isEqualTo("ERROR: [Anymetrics] metric not found: nosuch");
        // the caller's identity is forwarded: a user CAN does not know is refused upstream
        Resp stranger = call(newClient(), "GET", "/api/metrics/breakdown?metric=aov", null,
                "X-User-Id", "u9", "X-Tenant-Id", "t1");
        assertThat(stranger.body()).isEqualTo("ERROR: [Anymetrics] authentication failed");
    }
}
