/*
 * Drives the management theme endpoints end to end with one API key sent alongside an X-Tenant-Id
 * header, and checks that every change and read stays inside the header's tenant. A single test
 * walks one theme through its life: creation and its validation errors, adding metrics, dimension
 * categories and datasets, member search and detail, paging, renaming, dataset removal,
 * cross-tenant rejection and deletion. Both tenants are synced before each test, while the key is
 * created once and reused.
 */
package com.renvanex.gateway.controller.mgmt;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.renvanex.gateway.GatewayTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Themes through the management API (manage key + X-Tenant-Id). */
class MgmtDataThemeControllerTest extends GatewayTestSupport {

    private static final String T = "/api/mgmt/themes";
    /**
     * Static because JUnit builds a new test instance per test method: an instance field would
     * start null each time, and setUp would mint a new key for every test.
     */
    private static String key;

    @BeforeEach
    void setUp() {
        syncedTenant("t1");
        syncedTenant("t2");
        // The key is minted only on first use; the nanoTime suffix keeps its name unique.
        if (key == null) {
            key = gatewayKey("mgmt-theme-" + System.nanoTime(), true);
        }
    }

    /**
     * Each request uses a new client carrying the shared key and the given tenant header; body is
     * null for GET and DELETE.
     */
    private Resp mk(String tenantId, String method, String path, Object body) {
        return call(newClient(), method, path, body, "X-API-Key", key, "X-Tenant-Id", tenantId);
    }

    @Test
    void themeIsManagedWithinTheHeaderTenant() {
        String name = "mk-" + System.nanoTime();
        // The body's tenantId matches the header, so creation succeeds; the next calls reuse the
        // same name to show names are unique per tenant, send a body tenantId of t2 under header
        // t1, and omit the name.
        String id = mk("t1", "POST", T, Map.of("tenantId", "t1", "name", name, "description", "ops")).data().path("id").asText();
        assertThat(mk("t1", "POST", T, Map.of("name", name)).json().path("message").asText()).isEqualTo("theme name already exists");
        assertThat(mk("t1", "POST", T, Map.of("tenantId", "t2", "name", name + "x")).json().path("message").asText())
                .isEqualTo("tenantId mismatch");
        assertThat(mk("t1", "POST", T, Map.of("description", "no name")).json().path("message").asText()).isEqualTo("name required");

        // Unknown metric names do not fail the call but come back under ignored, so only gmv is
        // added; the metricCount of 1 on the page below confirms it.
        assertThat(mk("t1", "POST", T + "/" + id + "/metrics", Map.of("metricNames", List.of("gmv", "bogus"))).data()
                .path("ignored").toString()).isEqualTo("[\"bogus\"]");
        // A blank entry is an error rather than being ignored, and the message names its
        // zero-based index: the blank sits at position 1.
        Resp blank = mk("t1", "POST", T + "/" + id + "/metrics", Map.of("metricNames", List.of("gmv", " ")));
        assertThat(blank.status()).isEqualTo(400);
        assertThat(blank.json().path("message").asText()).isEqualTo("metricNames[1] required");
        mk("t1", "POST", T + "/" + id + "/dimension-categories", Map.of("categories", List.of(Map.of("categoryId", "11")))).data();
        mk("t1", "POST", T + "/" + id + "/datasets", Map.of("datasetNames", List.of("users"))).data();

        // With pageSize=1, a total of 1 shows the keyword matches exactly one dimension member,
        // city.
        JsonNode dims = mk("t1", "GET", T + "/" + id + "/members/dimensions?keyword=" + enc("城") + "&pageSize=1", null).data();
        assertThat(dims.path("total").asInt()).isEqualTo(1);
        assertThat(dims.path("items").get(0).path("name").asText()).isEqualTo("city");
        JsonNode detail = mk("t1", "GET", T + "/" + id, null).data();
        // The single category group added above reports 6 members in the theme detail.
        assertThat(detail.path("selections").path("dimensions").path("categoryGroups").get(0).path("memberCount").asInt()).isEqualTo(6);
        assertThat(detail.path("selections").path("datasets").path("directMembers").get(0).path("displayName").asText()).isEqualTo("用户信息");

        // The upper-cased name still finds the theme, so the page keyword match ignores case.
        JsonNode page = mk("t1", "GET", T + "/page?keyword=" + name.toUpperCase(), null).data();
        assertThat(page.path("total").asInt()).isEqualTo(1);
        assertThat(page.path("items").get(0).path("metricCount").asInt()).isEqualTo(1);
        assertThat(mk("t1", "PUT", T + "/" + id, Map.of("name", name + "-r")).data().path("name").asText()).isEqualTo(name + "-r");
        // An update that carries no name is rejected with 400.
        assertThat(mk("t1", "PUT", T + "/" + id, Map.of("description", "x")).status()).isEqualTo(400);

        // Removing a mix of present and absent datasets succeeds and lists the absent ones under
        // notFound.
        assertThat(mk("t1", "DELETE", T + "/" + id + "/datasets", Map.of("datasetNames", List.of("users", "orders"))).data()
                .path("notFound").toString()).isEqualTo("[\"orders\"]");

        // Each pair is a method and a path suffix; from tenant t2 every one must answer 404 with
        // the same message, so a foreign theme looks absent rather than forbidden.
        for (String[] other : new String[][] {{"GET", ""}, {"DELETE", ""}, {"GET", "/members/metrics"}}) {
            Resp r = mk("t2", other[0], T + "/" + id + other[1], null);
            assertThat(r.status()).isEqualTo(404);
            assertThat(r.json().path("message").asText()).isEqualTo("theme not found");
        }
        assertThat(mk("t2", "GET", T, null).data().findValuesAsText("name")).doesNotContain(name + "-r");

        // Deletion comes last because every earlier call needs the theme; the GET that follows
        // proves it is gone.
        assertThat(mk("t1", "DELETE", T + "/" + id, null).status()).isEqualTo(200);
        assertThat(mk("t1", "GET", T + "/" + id, null).status()).isEqualTo(404);
    }
}
