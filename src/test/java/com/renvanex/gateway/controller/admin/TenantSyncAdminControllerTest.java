/*
 * Tests manual tenant sync and its history, then follows upstream changes through later syncs. It
 * writes to the CAN API directly with t1's service credentials, syncs, and reads the METRIC deltas
 * of the newest history row. It then checks that categories, the dataset list, theme members and
 * synonyms follow the change. The change test adds, updates and removes a metric in that order,
 * each step depending on the sync before it, and cleans up by deleting its upstream objects and
 * the theme.
 */
package com.renvanex.gateway.controller.admin;

import static org.assertj.core.api.Assertions.assertThat;

import com.renvanex.gateway.GatewayTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

/** Manual sync, history and deltas; what follows a successful sync (categories, datasets, orphan synonyms, themes). */
class TenantSyncAdminControllerTest extends GatewayTestSupport {

    /**
     * CAN API base URL from configuration, used by can for direct upstream writes.
     */
    @Value("${can.api.base-url}")
    String canApi;

    @Test
    void manualSyncAnswersAndIsRecordedNewestFirst() {
        syncedTenant("t1");
        syncedTenant("t2");
        // A manual sync answers synchronously with the metric count and the sync time.
        JsonNode s = adminCall("POST", M + "/tenants/t1/sync", null).json();
        assertThat(s.path("success").asBoolean()).isTrue();
        assertThat(s.path("message").asText()).isEqualTo("Sync completed");
        assertThat(s.path("metricCount").asInt()).isPositive();
        assertThat(s.path("lastSyncTime").asLong()).isPositive();

        // History is newest first: the first row is this MANUAL sync and has a higher id than the
        // row after it.
        JsonNode h = adminCall("GET", M + "/tenants/t1/sync-history", null).json();
        assertThat(h.get(0).path("trigger").asText()).isEqualTo("MANUAL");
        assertThat(h.get(0).path("status").asText()).isEqualTo("SUCCESS");
        assertThat(h.get(0).path("id").asLong()).isGreaterThan(h.get(1).path("id").asLong());
        // prevSuccessId points to an earlier successful row, so it lies between 1 and this row's
        // id minus one.
        assertThat(h.get(0).path("prevSuccessId").asLong()).isBetween(1L, h.get(0).path("id").asLong() - 1);
        // The METRIC total stored in the history row matches the metricCount returned by the sync.
        assertThat(h.get(0).at("/resourceStats/METRIC/total").asInt()).isEqualTo(s.path("metricCount").asInt());

        // A delta is found only under its own tenant: t2's row id answers 200 under t2 and 404
        // under t1.
        long t2History = adminCall("GET", M + "/tenants/t2/sync-history", null).json().get(0).path("id").asLong();
        assertThat(adminCall("GET", M + "/tenants/t2/sync-history/" + t2History + "/delta", null).status()).isEqualTo(200);
        assertThat(adminCall("GET", M + "/tenants/t1/sync-history/" + t2History + "/delta", null).status()).isEqualTo(404);
        assertThat(adminCall("POST", M + "/tenants/no-such-tenant/sync", null).status()).isEqualTo(404);
    }

    @Test
    void aFailingSyncAnswersFalseAndLeavesAFailedRow() {
        // Upstream does not know a scratch tenant, so its sync fails at the FETCH_METRICS stage.
        String id = scratchTenant("sync-bad-");
        try {
            Resp r = adminCall("POST", M + "/tenants/" + id + "/sync", null);
            // A failed sync still answers 200, with success false and the upstream error message.
            assertThat(r.status()).isEqualTo(200);
            assertThat(r.json().path("success").asBoolean()).isFalse();
            assertThat(r.json().path("message").asText()).isEqualTo("unknown tenant: " + id);
            JsonNode row = adminCall("GET", M + "/tenants/" + id + "/sync-history", null).json().get(0);
            assertThat(row.path("status").asText()).isEqualTo("FAILED");
            assertThat(row.path("failureStage").asText()).isEqualTo("FETCH_METRICS");
            assertThat(row.path("errorMessage").asText()).isEqualTo("unknown tenant: " + id);
        } finally {
            adminCall("DELETE", M + "/tenants/" + id, null);
        }
    }

    @Test
    void upstreamChangesBecomeDeltasAndReachCategoriesDatasetsSynonymsAndThemes() {
        syncedTenant("t1");
        configureLlm();
        // Creates a theme for t1 and links metric category 3 to it, so metrics in that category
        // count as theme members.
        long theme = adminCall("POST", M + "/themes", Map.of("tenantId", "t1", "name", "j43-" + System.nanoTime()))
                .json().at("/data/id").asLong();
        adminCall("POST", M + "/themes/" + theme + "/metric-categories",
                Map.of("categories", List.of(Map.of("categoryId", "3", "categoryName", "用户"))));
        // Creates a category, a metric in category 3 and a dataset upstream, all with j43 names,
        // before any sync.
        String category = can("/category/create", "{\"categoryType\":\"CATEGORY_METRIC\",\"name\":\"J43分类\"}").at("/data/id").asText();
        can("/metrics/create", "{\"metricName\":\"j43_vip\",\"metricDisplayName\":\"VIP用户数\",\"type\":\"ATOMIC\","
                + "\"metricCategoryId\":\"3\",\"caliber\":{\"datasetName\":\"users\",\"expr\":\"COUNT(DISTINCT user_id)\"}}");
        can("/dataset/create", "{\"name\":\"j43_ds\",\"displayName\":\"J43数据集\",\"categoryId\":\"21\","
                + "\"defColumns\":[{\"name\":\"a\",\"displayName\":\"A列\",\"type\":\"DIMENSION\"}]}");

        // newestDelta runs the sync, so the assertions after it can see the new category, dataset
        // and theme member.
        assertThat(newestDelta()).contains("ADDED j43_vip ATOMIC null\n");
        assertThat(userCall("t1", "GET", "/api/metrics/categories", null).body()).contains("J43分类 (id=" + category + ")");
        assertThat(userCall("t1", "GET", "/api/dataset/list", null).body()).contains("j43_ds,J43数据集,J43数据集：含 1 个字段（A列）,");
        assertThat(themeMetrics(theme)).contains("user_cnt", "j43_vip");
        // A manual synonym for the new metric, which must disappear once the metric is removed
        // upstream.
        adminCall("POST", M + "/tenants/t1/synonyms?targetType=METRIC",
                Map.of("inserts", List.of(Map.of("targetName", "j43_vip", "groupText", "贵宾数", "source", "MANUAL"))));

        // Only the display name changes, so the delta summary shows the old and new values.
        can("/metrics/update", "{\"metricName\":\"j43_vip\",\"metricDisplayName\":\"VIP会员数\"}");
        assertThat(newestDelta()).contains("UPDATED j43_vip ATOMIC display_name: [VIP用户数]→[VIP会员数]\n");

        // metrics/delete takes a form body and the other deletes take JSON, so can chooses the
        // content type from the body.
        can("/metrics/delete", "metricName=j43_vip");
        can("/dataset/delete", "{\"name\":\"j43_ds\"}");
        can("/category/delete", "{\"id\":\"" + category + "\",\"categoryType\":\"CATEGORY_METRIC\"}");
        // One sync after all three deletes removes the metric, and with it the synonym, the theme
        // membership, the dataset and the category.
        assertThat(newestDelta()).contains("REMOVED j43_vip ATOMIC null\n");
        assertThat(adminCall("GET", M + "/tenants/t1/synonyms?targetType=METRIC", null).body()).doesNotContain("j43_vip");
        assertThat(themeMetrics(theme)).contains("user_cnt").doesNotContain("j43_vip");
        assertThat(userCall("t1", "GET", "/api/dataset/list", null).body()).doesNotContain("j43_ds");
        assertThat(userCall("t1", "GET", "/api/metrics/categories", null).body()).doesNotContain("J43分类");
        adminCall("DELETE", M + "/themes/" + theme, null);
    }

    /** Syncs t1 and returns the METRIC deltas of the new history row, one "change name type summary" line each. */
    private String newestDelta() {
        // Asserts that the sync succeeded, then reads the first history row, which is the newest.
        assertThat(adminCall("POST", M + "/tenants/t1/sync", null).json().path("success").asBoolean()).isTrue();
        long id = adminCall("GET", M + "/tenants/t1/sync-history", null).json().get(0).path("id").asLong();
        StringBuilder out = new StringBuilder();
        for (JsonNode d : adminCall("GET", M + "/tenants/t1/sync-history/" + id + "/delta", null).json()) {
            // Skips deltas of resource types other than METRIC.
            if (!d.path("resourceType").asText().equals("METRIC")) continue;
            out.append(d.path("changeType").asText()).append(' ').append(d.path("name").asText()).append(' ')
                    .append(d.path("type").asText()).append(' ').append(d.path("summary").asText()).append('\n');
        }
        return out.toString();
    }

    /**
     * Names of the metrics currently in the theme, read from data.data of the response.
     */
    private List<String> themeMetrics(long theme) {
        return adminCall("GET", M + "/themes/" + theme + "/members/metrics", null).json().at("/data/data")
                .findValuesAsText("metricName");
    }

    /** A write straight to the CAN stand-in as tenant t1 (JSON, or a form when the body has no brace). */
    private JsonNode can(String path, String body) {
        // The first character decides the content type: a body starting with a brace is sent as
        // JSON, anything else as a form.
        boolean json = body.startsWith("{");
        HttpRequest req = HttpRequest.newBuilder(URI.create(canApi + path))
                .header("tenant-id", "t1").header("auth-type", "APIKEY").header("auth-value", "t1-service-key")
                .header("Content-Type", json ? "application/json" : "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        try {
            // A response whose success is not true fails the assertion, labelled with the whole
            // response; send and parse exceptions are wrapped in IllegalStateException.
            JsonNode r = JSON.readTree(newClient().send(req, HttpResponse.BodyHandlers.ofString()).body());
            assertThat(r.path("success").asBoolean()).as(r.toString()).isTrue();
            return r;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
