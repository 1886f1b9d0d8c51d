/*
 * Exercises the metric-dimension endpoints over HTTP as tenant users. It covers listing the
 * dimensions of one metric or of a batch, keyword filtering by text, by the local value cache and
 * by a live probe, and resolving raw values to the dimensions that hold them. Bodies are plain
 * text, checked with prefix and substring assertions rather than exact equality, so lines not
 * named in a test may change without breaking it. Failures show up as status codes: 404 for an
 * unknown metric, 400 for malformed resolve parameters.
 */
package com.renvanex.gateway.controller.openapi;

import static org.assertj.core.api.Assertions.assertThat;

import com.renvanex.gateway.GatewayTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Dimensions of metrics and resolve of values to dimensions, on tenants t1/t2 of the stand-in. */
class MetricDimensionControllerTest extends GatewayTestSupport {

    /**
     * Both tenants are synced before every test because the probe cases query t2 while all other
     * requests go to t1.
     */
    @BeforeEach
    void tenants() {
        syncedTenant("t1");
        syncedTenant("t2");
    }

    /**
     * Fails unless the call answers 200, with the body as the assertion message, so any error text
     * shows up in the report and callers get just the body.
     */
    private String get(String tenant, String path) {
        Resp r = userCall(tenant, "GET", path, null);
        assertThat(r.status()).as(r.body()).isEqualTo(200);
        return r.body();
    }

    @Test
    void listsTheDimensionsOfOneAndOfSeveralMetrics() {
        // The order_no values are sorted as strings, so 10, 11 and 12 sit between 1 and 2; the
        // list stops after fifteen values (twelve numbers plus three order_no_ values) and ends
        // with an ellipsis.
        String one = get("t1", "/api/metrics/gmv/dimensions");
        assertThat(one).startsWith("Metric '成交金额' (gmv), ")
                .contains("- province(省份): Guangdong, Jiangsu, Shanghai, Zhejiang\n")
                .contains("- order_no(订单编号): 1, 10, 11, 12, 2, 3, 4, 5, 6, 7, 8, 9, order_no_00001, order_no_00002, order_no_00003, ...\n");

        String batch = get("t1", "/api/metrics/dimensions?metricNames=gmv," + enc("user_cnt"));
        assertThat(batch).contains("## 成交金额 (gmv), ", "## 用户数 (user_cnt), ", "- city(城市): ");
        // The body is cut at the intersection heading so the next check sees only that section:
        // province and city each belong to just one of the two metrics and must be absent there,
        // while biz_date is shared.
        String common = batch.substring(batch.indexOf("## COMMON dimensions (intersection)"));
        assertThat(common).contains("- biz_date(业务日期): 2024-01-01").doesNotContain("province", "city");

        // An unknown metric name answers 404 rather than an empty listing.
        assertThat(userCall("t1", "GET", "/api/metrics/nope/dimensions", null).status()).isEqualTo(404);
    }

    @Test
    void keywordFindsDimensionsByTextLocalValuesAndTheUpstreamProbe() {
        // A keyword matching a display name narrows the list and names the filter in the header;
        // channel does not match and drops out.
        String byName = get("t1", "/api/metrics/gmv/dimensions?keyword=" + enc("省份"));
        assertThat(byName).startsWith("Metric '成交金额' (gmv) — filtered by '省份', ")
                .contains("- province(省份): ").doesNotContain("channel");

        // a typo only the local value cache (dim_values, fuzzy recall) can match
        adminCall("POST", M + "/dim-values/refresh", Map.of("tenantId", "t1", "dims", List.of("province")));
        // Passes only because the admin refresh just before it loaded the province values into the
        // cache; without that call no province line would be returned for this keyword.
        assertThat(get("t1", "/api/metrics/gmv/dimensions?keyword=Zhejang")).contains("- province(省份): ");

        // nothing local matches: the CAN probe, as the caller, answers with the matching value only
        Resp probe = call(newClient(), "GET", "/api/metrics/ship_cnt/dimensions?keyword=outh", null,
                "X-User-Id", "u3", "X-Tenant-Id", "t2");
        // A fresh client carrying u3 in its own headers is used instead of userCall's default
        // user. outh occurs in South but not in North, so the line lists South alone.
        assertThat(probe.body()).contains("- region(区域): South\n");
        // u1 is no user of t2 upstream: the probe fails and the dimension cannot be confirmed
        assertThat(get("t2", "/api/metrics/ship_cnt/dimensions?keyword=orth"))
                .contains(", 0 dimension(s):\n\n⚠ 无法确认 'orth' 是否属于以下维度(CAN 超时/出错或高基数未加载): region。");

        // A missing metric in a batch becomes a leading warning rather than a 404, and the other
        // two metrics are still listed; for this pair the common section reports none.
        String none = get("t1", "/api/metrics/dimensions?metricNames=order_cnt,user_cnt,nope&keyword=city");
        assertThat(none).startsWith("⚠ Metric 'nope' not found.")
                .contains("- city(城市): ", "## COMMON dimensions: none (no shared dimensions)");
    }

    @Test
    void resolvesValuesToTheDimensionsHoldingThem() {
        // limit=2 caps the matches shown per dimension, and the value parameter holds three
        // comma-separated terms, each answered under its own heading.
        String out = get("t1", "/api/metrics/dimensions/resolve?metrics=gmv&limit=2&value="
                + enc("Zhejiang,2024-01,nowhere"));
        // 2024-01 matches six order_date values by prefix, two are shown with a 2/6 counter, a
        // term with no match gets an explicit line, and dimensions whose values were never loaded
        // are named in a closing warning.
        assertThat(out).startsWith("维度值解析 (metric: gmv)\n\n## Zhejiang\n- province(省份): Zhejiang [EXACT]\n")
                .contains("\n## 2024-01\n- order_date(下单日期): 2024-01-01 [PREFIX], 2024-01-02 [PREFIX] (只展示 2/6)\n")
                .contains("\n## nowhere\n- 未匹配到任何维度值\n")
                // order_no has 12000 values in the stand-in: over the 10000 cap
                .endsWith("\n\n⚠ 高基数维度未加载值域，无法解析: order_no");
    }

    @Test
    void resolveRejectsBadParameters() {
        String base = "/api/metrics/dimensions/resolve?";
        // Each query string maps to its expected status: a missing metrics parameter, an empty or
        // comma-only value or metrics, a dim not in the metric, and a 51-character value give 400,
        // while an unknown metric gives 404.
        Map<String, Integer> cases = Map.of(
                "value=x", 400,
                "metrics=gmv&value=", 400,
                "metrics=gmv&value=" + enc(",,"), 400,
                "metrics=" + enc(",") + "&value=x", 400,
                "metrics=gmv&dim=city&value=x", 400,
                "metrics=gmv&value=" + "x".repeat(51), 400,
                "metrics=nope&value=x", 404);
        cases.forEach((q, status) ->
                assertThat(userCall("t1", "GET", base + q, null).status()).as(q).isEqualTo(status));
        // When dim is given it is checked against the listed metrics; here the error names gmv,
        // which lacks city, and lists gmv's available dimensions without order_no.
        assertThat(userCall("t1", "GET", base + "metrics=gmv,order_cnt&dim=city&value=x", null).body())
                .startsWith("ERROR: Dimension 'city' not in metric 'gmv'. Available: [province, channel, order_date, ")
                .doesNotContain("order_no");
        // Eleven values are cut to the first ten with a warning at the top, so j, the tenth, still
        // gets a section and k does not.
        assertThat(get("t1", base + "metrics=order_cnt&value=" + enc("a,b,c,d,e,f,g,h,i,j,k")))
                .startsWith("⚠ 传入 11 个 value，已截断到前 10 个\n\n").contains("## j").doesNotContain("## k");
    }
}
