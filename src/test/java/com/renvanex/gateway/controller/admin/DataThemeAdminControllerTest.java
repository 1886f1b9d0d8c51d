/*
 * Drives the theme admin endpoints for tenant t1: create with a unique name, add and remove
 * metric, dimension and dataset members by name, page members, rename, delete, and add or remove
 * whole metric and dimension categories. Adds split the input into added and ignored lists, and
 * removes split it into removed and notFound, so an unknown name does not fail the call. Theme
 * names carry a System.nanoTime() suffix so reruns against the same tenant do not hit the
 * duplicate-name rule.
 */
package com.renvanex.gateway.controller.admin;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.renvanex.gateway.GatewayTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Themes through the admin API. */
class DataThemeAdminControllerTest extends GatewayTestSupport {

    private static final String T = M + "/themes";

    @BeforeEach
    void setUp() {
        syncedTenant("t1");
    }

    /**
     * Posts a theme and returns its id. The status assertion is labelled with the body, so a
     * failed create shows the server's message.
     */
    private String create(String name) {
        Resp r = adminCall("POST", T, Map.of("tenantId", "t1", "name", name, "description", "d"));
        assertThat(r.status()).as(r.body()).isEqualTo(200);
        return r.json().path("data").path("id").asText();
    }

    @Test
    void themeIsCreatedFilledPagedRenamedAndDeleted() {
        String name = "adm-" + System.nanoTime();
        String id = create(name);
        Resp dup = adminCall("POST", T, Map.of("tenantId", "t1", "name", name));
        assertThat(dup.status()).isEqualTo(400);
        assertThat(dup.json().path("message").asText()).isEqualTo("theme name already exists");
        // A name made only of whitespace is also refused with 400.
        assertThat(adminCall("POST", T, Map.of("tenantId", "t1", "name", " ")).status()).isEqualTo(400);

        // nope is not a known metric, so it lands in ignored while the other two are added in
        // request order.
        JsonNode m = adminCall("POST", T + "/" + id + "/metrics", Map.of("metricNames", List.of("gmv", "user_cnt", "nope"))).data();
        assertThat(m.path("added").toString()).isEqualTo("[\"gmv\",\"user_cnt\"]");
        assertThat(m.path("ignored").toString()).isEqualTo("[\"nope\"]");
        assertThat(adminCall("POST", T + "/" + id + "/dimensions", Map.of("dimNames", List.of("city", "zz"))).data().path("added").toString())
                .isEqualTo("[\"city\"]");
        assertThat(adminCall("POST", T + "/" + id + "/datasets", Map.of("datasetNames", List.of("orders", "zz"))).data().path("ignored").toString())
                .isEqualTo("[\"zz\"]");

        // Pages count from 1: with pageSize=1, page 2 holds the second of the two members,
        // user_cnt, while total still reports 2.
        JsonNode page = adminCall("GET", T + "/" + id + "/members/metrics?pageSize=1&pageNumber=2", null).data();
        assertThat(page.path("total").asInt()).isEqualTo(2);
        assertThat(page.path("data").get(0).path("metricName").asText()).isEqualTo("user_cnt");
        assertThat(page.path("data").get(0).path("displayName").asText()).isEqualTo("用户数");
        assertThat(adminCall("GET", T + "/" + id + "/members/datasets", null).data().path("data").get(0).path("displayName").asText())
                .isEqualTo("订单明细");

        // aov was never added, so it shows in notFound while gmv is removed. That leaves user_cnt
        // as the only metric.
        JsonNode removed = adminCall("DELETE", T + "/" + id + "/metrics", Map.of("metricNames", List.of("gmv", "aov"))).data();
        assertThat(removed.path("removed").toString()).isEqualTo("[\"gmv\"]");
        assertThat(removed.path("notFound").toString()).isEqualTo("[\"aov\"]");

        // The rename response carries member counts: one metric (user_cnt), one dimension (city)
        // and one dataset (orders).
        JsonNode renamed = adminCall("PUT", T + "/" + id, Map.of("name", name + "-b", "description", "e")).data();
        assertThat(renamed.path("name").asText()).isEqualTo(name + "-b");
        assertThat(renamed.path("metricCount").asInt()).isEqualTo(1);
        assertThat(renamed.path("dimensionCount").asInt()).isEqualTo(1);
        assertThat(renamed.path("datasetCount").asInt()).isEqualTo(1);
        assertThat(adminCall("GET", T + "?tenantId=t1", null).data().findValuesAsText("name")).contains(name + "-b");

        assertThat(adminCall("DELETE", T + "/" + id, null).status()).isEqualTo(200);
        Resp gone = adminCall("GET", T + "/" + id, null);
        assertThat(gone.status()).isEqualTo(404);
        assertThat(gone.json().path("message").asText()).isEqualTo("theme not found");
    }

    @Test
    void categoryAddExpandsMembersAndDropsCoveredDirectNames() {
        String id = create("adm-cat-" + System.nanoTime());
        adminCall("POST", T + "/" + id + "/metrics", Map.of("metricNames", List.of("order_cnt", "gmv"))).data();

        // Category 2 covers order_cnt but not gmv. Adding it drops the direct order_cnt entry
        // (coveredDirectRemovedCount 1), the metric list then holds the category's members plus
        // gmv, and gmv stays the only direct member.
        JsonNode added = adminCall("POST", T + "/" + id + "/metric-categories",
                Map.of("categories", List.of(Map.of("categoryId", "2", "categoryName", "订单")))).data();
        assertThat(added.path("added").toString()).isEqualTo("[\"2\"]");
        assertThat(added.path("coveredDirectRemovedCount").asInt()).isEqualTo(1);
        JsonNode detail = adminCall("GET", T + "/" + id, null).data();
        assertThat(detail.path("metrics").findValuesAsText("metricName"))
                .containsExactly("app_order_cnt", "app_order_share", "gmv", "order_cnt");
        assertThat(detail.path("metricSelectionTree").path("directMembers").findValuesAsText("resourceKey")).containsExactly("gmv");
        // Adding a category that is already selected is ignored, not an error.
        assertThat(adminCall("POST", T + "/" + id + "/metric-categories",
                Map.of("categories", List.of(Map.of("categoryId", "2")))).data().path("ignored").toString()).isEqualTo("[\"2\"]");

        // Adding by name a metric that a selected category already covers is an error, unlike an
        // unknown name, which is only ignored.
        Resp covered = adminCall("POST", T + "/" + id + "/metrics", Map.of("metricNames", List.of("order_cnt")));
        assertThat(covered.status()).isEqualTo(400);
        assertThat(covered.json().path("message").asText()).isEqualTo("metric already covered by selected category");

        assertThat(adminCall("POST", T + "/" + id + "/dimension-categories",
                Map.of("categories", List.of(Map.of("categoryId", "11")))).data().path("added").toString()).isEqualTo("[\"11\"]");
        // After category 11 is added, dimensionCount reports its expanded members, six here.
        assertThat(adminCall("GET", T + "/" + id, null).data().path("dimensionCount").asInt()).isEqualTo(6);

        // Removing category 2 also removes the metrics it brought in, leaving only the direct gmv;
        // 3 was never selected, so it goes to notFound.
        JsonNode removed = adminCall("DELETE", T + "/" + id + "/metric-categories",
                Map.of("categories", List.of(Map.of("categoryId", "2"), Map.of("categoryId", "3")))).data();
        assertThat(removed.path("removed").toString()).isEqualTo("[\"2\"]");
        assertThat(removed.path("notFound").toString()).isEqualTo("[\"3\"]");
        assertThat(adminCall("GET", T + "/" + id, null).data().path("metrics").findValuesAsText("metricName")).containsExactly("gmv");
        // Cleanup without an assertion, since the theme name is unique to this run.
        adminCall("DELETE", T + "/" + id, null);
    }
}
