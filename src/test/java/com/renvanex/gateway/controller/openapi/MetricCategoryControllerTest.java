/*
 * Checks the metric category endpoints: the tree indents each child level by two spaces and shows
 * ids, and one category lists only the metrics placed directly in it, sorted by name, with offline
 * ones marked and paging by pageNumber. An unknown category gives an empty list, and an unsynced
 * scratch tenant reports that no categories exist.
 */
package com.renvanex.gateway.controller.openapi;

import static org.assertj.core.api.Assertions.assertThat;

import com.renvanex.gateway.GatewayTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Metric categories: the tree and the metrics directly in one category. */
class MetricCategoryControllerTest extends GatewayTestSupport {

    @Test
    void categoriesAreAnIndentedTree() {
        syncedTenant("t1");
        Resp r = userCall("t1", "GET", "/api/metrics/categories", null);
        assertThat(r.status()).isEqualTo(200);
        assertThat(r.body()).startsWith("Metric categories (")
                .contains("- 交易 (id=1)\n  - 订单 (id=2)\n", "\n- 用户 (id=3)\n");
    }

    @Test
    void categoryListsItsOwnMetricsSortedByNameAndPaged() {
        syncedTenant("t1");
        String one = userCall("t1", "GET", "/api/metrics/categories/1", null).body();
        // containsSubsequence also checks order, so the listing is sorted by name.
        assertThat(one).startsWith("Category '1' (")
                .containsSubsequence("- aov | 客单价 | 成交金额除以订单数 [COMPOSITE]\n",
                        "- gmv | 成交金额 | 已下单订单的金额合计 [ATOMIC]\n",
                        "- web_gmv_old | 网页成交金额（旧） | 已下线：web 渠道订单金额合计 [ATOMIC] [OFFLINE]\n")
                .doesNotContain("order_cnt"); // in the child category 2
        // Page 2 of size 1 starts at the category's second metric, and the trailer names
        // pageNumber 3, not the pageNum used by the dataset list.
        String page = userCall("t1", "GET", "/api/metrics/categories/2?pageNumber=2&pageSize=1", null).body();
        assertThat(page).startsWith("Category '2' (").contains(" metrics, page 2):\n- app_order_share | APP订单占比")
                .doesNotContain("- order_cnt").endsWith("(hasNext=true, use pageNumber=3 for more)");
        // An unknown id is not an error: it yields a zero-count header and no rows.
        assertThat(userCall("t1", "GET", "/api/metrics/categories/999", null).body())
                .isEqualTo("Category '999' (0 metrics, page 1):\n");
    }

    @Test
    void tenantWithoutSyncedCategoriesSaysSo() {
        // The scratch tenant is never synced here, so it has no categories; it is deleted in
        // finally.
        String id = scratchTenant("i10-cat-");
        try {
            assertThat(userCall(id, "GET", "/api/metrics/categories", null).body())
                    .isEqualTo("No metric categories found.");
        } finally {
            adminCall("DELETE", M + "/tenants/" + id, null);
        }
    }
}
