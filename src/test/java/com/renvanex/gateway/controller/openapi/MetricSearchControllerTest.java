/*
 * Covers the metric search and paged metric list endpoints of tenant t1, reading their plain-text
 * bodies. Search returns only online metrics, and for a comma-separated keyword list it prints one
 * section per keyword while listing each metric once across all sections. The list endpoint pages
 * over every metric, offline ones included with a marker. The paging checks also fix how page 0, a
 * page past the end and a large page size are answered.
 */
package com.renvanex.gateway.controller.openapi;

import static org.assertj.core.api.Assertions.assertThat;

import com.renvanex.gateway.GatewayTestSupport;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Metric search and metric list on the synced tenant t1. */
class MetricSearchControllerTest extends GatewayTestSupport {

    @BeforeEach
    void synced() {
        syncedTenant("t1");
    }

    /**
     * Sends the query string as given, so callers must URL-encode non-ASCII keywords with enc
     * themselves.
     */
    private Resp search(String query) {
        return userCall("t1", "GET", "/api/metrics/search?" + query, null);
    }

    @Test
    void searchListsOnlineMetricsMatchingTheKeyword() {
        Resp r = search("keyword=" + enc("成交金额"));
        assertThat(r.status()).isEqualTo(200);
        assertThat(r.body()).startsWith("Found ").contains(" metric(s) matching '成交金额':\n")
                .contains("- gmv | 成交金额 | 已下单订单的金额合计 [ATOMIC] (5 dims)\n")
                .doesNotContain("web_gmv_old"); // OFFLINE, though its display name matches
        assertThat(search("keyword=nothingxyz").body())
                .isEqualTo("No metrics found matching 'nothingxyz'. Try broader keywords.");
    }

    @Test
    void commaSeparatedKeywordsGiveOneSectionEachAndListAMetricOnce() {
        // The keyword mixes a full-width and an ASCII comma and repeats gmv. Both commas split it,
        // and the second gmv section reports no new matches because that metric was already
        // listed.
        String body = search("keyword=" + enc("gmv，客单价,gmv")).body();
        assertThat(body).contains("[gmv] ", "- gmv | 成交金额", "[gmv] no new matches")
                .contains("[客单价] ", "- aov | 客单价 | 成交金额除以订单数 [COMPOSITE]")
                .endsWith("Use metric_dimensions tool to get dimension details for any metric.");
        // Equal first and last positions prove the gmv line occurs exactly once in the whole body.
        assertThat(body.indexOf("- gmv |")).isEqualTo(body.lastIndexOf("- gmv |"));
    }

    @Test
    void listPagesAllMetricsAndMarksOfflineOnes() {
        Resp first = userCall("t1", "GET", "/api/metrics/list?pageNumber=1&pageSize=1", null);
        assertThat(first.status()).isEqualTo(200);
        assertThat(first.body()).startsWith("Metrics list (page 1, total ")
                .endsWith("\n(hasNext=true, use pageNumber=2 for more)");
        // pageNumber=0 is answered as page 1 rather than refused.
        assertThat(userCall("t1", "GET", "/api/metrics/list?pageNumber=0&pageSize=1", null).body())
                .startsWith("Metrics list (page 1, total ");
        // With pageSize 500 the hasNext hint is not printed, and offline metrics appear with an
        // [OFFLINE] marker next to their type.
        assertThat(userCall("t1", "GET", "/api/metrics/list?pageSize=500", null).body())
                .contains("- web_gmv_old | 网页成交金额（旧） [ATOMIC] [OFFLINE]\n", "- aov | 客单价 [COMPOSITE]\n")
                .doesNotContain("hasNext");
        // A page past the end still returns the header and ends with a no-data note instead of an
        // error.
        assertThat(userCall("t1", "GET", "/api/metrics/list?pageNumber=999", null).body())
                .endsWith("(no data on this page)");
    }
}
