/*
 * Tests catalog browsing through the management API with a gateway key as tenant t1. It covers the
 * category lists, the paged metric, dimension and dataset listings, and the counts, where each
 * item carries its selection state for the theme given by themeId. One theme is set up with a
 * metric and a dataset chosen directly and a whole metric category selected, and the test checks
 * the states DIRECT_SELECTED, COVERED_BY_CATEGORY and AVAILABLE.
 */
package com.renvanex.gateway.controller.mgmt;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.renvanex.gateway.GatewayTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Catalog browse with selection states against a theme. */
class MgmtCatalogControllerTest extends GatewayTestSupport {

    private static final String C = "/api/mgmt/catalog";

    /**
     * GET as tenant t1 that asserts 200, labelled with the body, and returns the data node.
     */
    private JsonNode get(String key, String path) {
        Resp r = call(newClient(), "GET", C + path, null, "X-API-Key", key, "X-Tenant-Id", "t1");
        assertThat(r.status()).as(r.body()).isEqualTo(200);
        return r.json().path("data");
    }

    /**
     * Selection state of the named item on the page, or null when the item is not on this page.
     */
    private static String state(JsonNode page, String name) {
        for (JsonNode item : page.path("items")) {
            if (item.path("name").asText().equals(name)) return item.path("selection").path("state").asText();
        }
        return null;
    }

    @Test
    void catalogShowsEachResourceWithItsSelectionStateInTheTheme() {
        syncedTenant("t1");
        String key = gatewayKey("catalog-" + System.nanoTime(), true);
        String id = adminCall("POST", M + "/themes", Map.of("tenantId", "t1", "name", "cat-" + System.nanoTime()))
                .json().path("data").path("id").asText();
        // gmv and the orders dataset are selected directly, while metric category 2 is selected as
        // a whole.
        adminCall("POST", M + "/themes/" + id + "/metrics", Map.of("metricNames", List.of("gmv")));
        adminCall("POST", M + "/themes/" + id + "/metric-categories",
                Map.of("categories", List.of(Map.of("categoryId", "2", "categoryName", "订单"))));
        adminCall("POST", M + "/themes/" + id + "/datasets", Map.of("datasetNames", List.of("orders")));
        String q = "themeId=" + id;

        assertThat(get(key, "/metric-categories").findValuesAsText("name")).containsExactly("交易", "订单", "用户");
        assertThat(get(key, "/dimension-categories").get(0).path("id").asText()).isEqualTo("11");

        JsonNode metrics = get(key, "/metrics?" + q);
        assertThat(state(metrics, "gmv")).isEqualTo("DIRECT_SELECTED");
        // order_cnt is not picked by name but lies in the selected category 2.
        assertThat(state(metrics, "order_cnt")).isEqualTo("COVERED_BY_CATEGORY");
        assertThat(state(metrics, "user_cnt")).isEqualTo("AVAILABLE");
        // Without a categoryId filter, selectedCategory is null.
        assertThat(metrics.path("selectedCategory").isNull()).isTrue();
        // Filtering by category 2 returns its 3 metrics and names the category; each item's
        // selection names the category that covers it.
        JsonNode inCategory = get(key, "/metrics?categoryId=2&" + q);
        assertThat(inCategory.path("total").asInt()).isEqualTo(3);
        assertThat(inCategory.path("selectedCategory").path("name").asText()).isEqualTo("订单");
        assertThat(inCategory.path("items").get(0).path("selection").path("category").path("id").asText()).isEqualTo("2");

        // Category, keyword and pageSize combine; here exactly one dimension matches.
        JsonNode paged = get(key, "/dimensions?categoryId=11&keyword=" + enc("城市") + "&pageSize=1");
        assertThat(paged.path("total").asInt()).isEqualTo(1);
        assertThat(state(paged, "city")).isEqualTo("AVAILABLE");
        JsonNode datasets = get(key, "/datasets?" + q);
        assertThat(state(datasets, "orders")).isEqualTo("DIRECT_SELECTED");
        assertThat(state(datasets, "users")).isEqualTo("AVAILABLE");

        JsonNode counts = get(key, "/counts?" + q);
        // The counts are compared as exact JSON, so every field and value must match.
        assertThat(counts.toString()).isEqualTo("{\"metrics\":4,\"dimensions\":0,\"datasets\":1}");
        // An unknown themeId answers 404.
        Resp unknown = call(newClient(), "GET", C + "/counts?themeId=987654321", null, "X-API-Key", key, "X-Tenant-Id", "t1");
        assertThat(unknown.status()).isEqualTo(404);
        adminCall("DELETE", M + "/themes/" + id, null);
    }
}
