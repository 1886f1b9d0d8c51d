/*
 * Creates a t1 theme through the admin endpoints before each test, holding gmv and order_cnt,
 * province and orders, and deletes it afterwards. One test reads themes through the open theme
 * endpoints and shows t2 cannot see them; the other passes themeId to the metric and dataset
 * endpoints and checks that results are limited to the theme's members, that items outside it are
 * refused or flagged, and that a malformed or foreign themeId is rejected.
 */
package com.renvanex.gateway.controller.openapi;

import static org.assertj.core.api.Assertions.assertThat;

import com.renvanex.gateway.GatewayTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Themes on the open API, and the themeId filter of the open endpoints. */
class DataThemeControllerTest extends GatewayTestSupport {

    /**
     * Both fields are set anew before each test, since setUp creates a fresh theme with a
     * nanoTime-unique name every time.
     */
    private String name;
    private String id;

    @BeforeEach
    void setUp() {
        configureDatabases();
        syncedTenant("t1");
        syncedTenant("t2");
        name = "open-" + System.nanoTime();
        id = adminCall("POST", M + "/themes", Map.of("tenantId", "t1", "name", name, "description", "d"))
                .json().path("data").path("id").asText();
        adminCall("POST", M + "/themes/" + id + "/metrics", Map.of("metricNames", List.of("gmv", "order_cnt")));
        adminCall("POST", M + "/themes/" + id + "/dimensions", Map.of("dimNames", List.of("province")));
        adminCall("POST", M + "/themes/" + id + "/datasets", Map.of("datasetNames", List.of("orders")));
    }

    @AfterEach
    void tearDown() {
        // Deleting in tearDown keeps themes from piling up in the shared tenant across tests.
        adminCall("DELETE", M + "/themes/" + id, null);
    }

    @Test
    void themesAreListedAndReadByTheCallersTenant() {
        Resp list = userCall("t1", "GET", "/api/themes", null);
        assertThat(list.status()).isEqualTo(200);
        assertThat(list.json().path("data").findValuesAsText("name")).contains(name);
        Resp one = userCall("t1", "GET", "/api/themes/" + id, null);
        assertThat(one.json().path("data").path("name").asText()).isEqualTo(name);
        // The counts follow from setUp: two metrics and one dataset.
        assertThat(one.json().path("data").path("metricCount").asInt()).isEqualTo(2);
        assertThat(one.json().path("data").path("datasetCount").asInt()).isEqualTo(1);

        assertThat(userCall("t2", "GET", "/api/themes", null).json().path("data").findValuesAsText("name")).doesNotContain(name);
        // Another tenant's theme reads as 404, while a malformed id gets 400 with its own message.
        assertThat(userCall("t2", "GET", "/api/themes/" + id, null).status()).isEqualTo(404);
        Resp bad = userCall("t1", "GET", "/api/themes/abc", null);
        assertThat(bad.status()).isEqualTo(400);
        assertThat(bad.body()).isEqualTo("ERROR: invalid themeId");
    }

    @Test
    void themeIdRestrictsTheOpenEndpoints() {
        String q = "themeId=" + id;
        // Only gmv and order_cnt are listed, total 2; the trailing space and bar stop gmv from
        // matching longer names that begin with it.
        assertThat(userCall("t1", "GET", "/api/metrics/list?" + q, null).body())
                .contains("total 2", "- gmv |", "- order_cnt |").doesNotContain("user_cnt");
        // The keyword finds nothing inside the theme, so the reply is the no-result text.
        assertThat(userCall("t1", "GET", "/api/metrics/search?keyword=" + enc("用户") + "&" + q, null).body())
                .startsWith("No metrics found");
        // Dimensions are filtered as well: only province belongs to the theme.
        assertThat(userCall("t1", "GET", "/api/metrics/gmv/dimensions?" + q, null).body())
                .contains("1 dimension(s)", "- province(省份)").doesNotContain("channel");
        // user_cnt is outside the theme, so its dimensions answer 404.
        assertThat(userCall("t1", "GET", "/api/metrics/user_cnt/dimensions?" + q, null).status()).isEqualTo(404);

        // The leading newline anchors each name at the start of a CSV row.
        assertThat(userCall("t1", "GET", "/api/dataset/list?" + q, null).body()).contains("\norders,").doesNotContain("\nusers,");
        Resp outside = userCall("t1", "GET", "/api/dataset/info?name=users&" + q, null);
        assertThat(outside.status()).isEqualTo(404);
        assertThat(outside.body()).isEqualTo("ERROR: Dataset 'users' not in theme '" + name + "'");
        // With several names, an outside dataset gets a warning line and is left out, while the
        // others are still described.
        assertThat(userCall("t1", "GET", "/api/dataset/info?name=users,orders&" + q, null).body())
                .contains("⚠ Dataset 'users' excluded by theme '" + name + "'", "[orders]\n").doesNotContain("[users]");

        assertThat(userCall("t1", "GET", "/api/dataset/list?themeId=x1", null).status()).isEqualTo(400);
        // The theme belongs to t1, so t2 receives the plain-text not-found error.
        assertThat(userCall("t2", "GET", "/api/metrics/list?" + q, null).body()).isEqualTo("ERROR: theme not found");
    }
}
