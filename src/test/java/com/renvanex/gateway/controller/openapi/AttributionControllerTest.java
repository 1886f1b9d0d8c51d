/*
 * Exercises the open attribution read endpoints: factor trees and correlations are created through
 * createdAttribution and read back for one metric or in batch. The tests check that disabled rows
 * are hidden, that display names are filled in from the tenant's metrics, that the knowledgeType
 * and onlyDefault filters narrow the result, that rows pointing to a metric no longer in the
 * tenant are flagged, and that deeply nested trees are cut off. One row is written straight into
 * the table with JdbcTemplate to build a state without going through the API.
 */
package com.renvanex.gateway.controller.openapi;

import static com.renvanex.gateway.controller.admin.AttributionAdminControllerTest.byId;
import static com.renvanex.gateway.controller.admin.AttributionAdminControllerTest.tree;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.renvanex.gateway.GatewayTestSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** Attribution knowledge through the open API, for one metric and in batch. */
class AttributionControllerTest extends GatewayTestSupport {

    /**
     * Used to insert a correlation row directly into attribution_correlation.
     */
    @Autowired
    JdbcTemplate jdbc;

    @Test
    void oneMetricShowsEnabledRowsWithDisplayNames() {
        syncedTenant("t1");
        // tree builds a factor tree from an expression and a metric name; isDefault marks this
        // factor as the default one.
        String dflt = createdAttribution("factors", Map.of("metricName", "gmv", "name", "open-default", "isDefault", true,
                "tree", tree("app_order_cnt * 2", "app_order_cnt")));
        String other = createdAttribution("factors", Map.of("metricName", "gmv", "name", "open-other", "tree", tree("user_cnt", "user_cnt")));
        // enabled false on this factor and on the second correlation means neither may appear in
        // the read below.
        String off = createdAttribution("factors", Map.of("metricName", "gmv", "name", "open-off", "enabled", false,
                "tree", tree("order_cnt", "order_cnt")));
        String on = createdAttribution("correlations", Map.of("metricName", "gmv", "relatedMetric", "order_cnt", "direction", "POSITIVE"));
        String offCorr = createdAttribution("correlations", Map.of("metricName", "gmv", "relatedMetric", "user_cnt",
                "direction", "NEGATIVE", "enabled", false));

        JsonNode k = userCall("t1", "GET", "/api/metrics/gmv/attribution", null).json().path("data");
        assertThat(k.path("metricDisplayName").asText()).isEqualTo("成交金额");
        // Only enabled factors are returned: dflt and other, but not off.
        assertThat(k.path("factors").findValuesAsText("id")).contains(dflt, other).doesNotContain(off);
        // Display names are resolved for each tree item, not only for the root metric.
        assertThat(byId(k.path("factors"), dflt).at("/tree/items/0/metricDisplayName").asText()).isEqualTo("APP订单数");
        assertThat(byId(k.path("correlations"), on).path("isMissing").asBoolean()).isFalse();
        assertThat(k.path("correlations").findValuesAsText("id")).doesNotContain(offCorr);

        // knowledgeType=factors leaves correlations empty, and onlyDefault keeps dflt while
        // dropping other.
        JsonNode d = userCall("t1", "GET", "/api/metrics/gmv/attribution?knowledgeType=factors&onlyDefault=true", null)
                .json().path("data");
        assertThat(d.path("factors").findValuesAsText("id")).contains(dflt).doesNotContain(other);
        assertThat(d.path("correlations")).isEmpty();
        // Errors on this API are plain text prefixed with ERROR:, with status 400 for an unknown
        // metric.
        Resp unknown = userCall("t1", "GET", "/api/metrics/nope/attribution", null);
        assertThat(unknown.status()).isEqualTo(400);
        assertThat(unknown.body()).isEqualTo("ERROR: unknown metric: nope");
    }

    @Test
    void batchReadsEachNameAndReportsUnknownOnes() {
        syncedTenant("t1");
        // The list mixes a full-width comma, an ASCII comma and an empty entry: both commas split,
        // the empty entry is dropped, and rows follow input order as gmv, nope, aov.
        JsonNode rows = userCall("t1", "GET", "/api/metrics/attribution/batch?metricNames=" + enc("gmv，nope,,aov"), null)
                .json().path("data");
        assertThat(rows).extracting(r -> r.path("metricName").asText()).containsExactly("gmv", "nope", "aov");
        // An unknown name yields a row with an error field instead of failing the whole batch.
        assertThat(rows.get(1).path("error").asText()).isEqualTo("unknown metric");
        assertThat(rows.get(2).path("metricDisplayName").asText()).isEqualTo("客单价");
        // An empty metricNames, by contrast, fails the whole request with 400.
        Resp empty = userCall("t1", "GET", "/api/metrics/attribution/batch?metricNames=", null);
        assertThat(empty.status()).isEqualTo(400);
        assertThat(empty.body()).isEqualTo("ERROR: metricNames required");
    }

    @Test
    void vanishedMetricsAreMarkedMissingAndDeepTreesTruncated() {
        syncedTenant("t1");
        // a correlation saved before its related metric left the tenant
        jdbc.update("INSERT INTO attribution_correlation(id,tenant_id,metric_name,related_metric,direction,enabled,updated_at)"
                + " VALUES(?,?,?,?,?,?,?)", UUID.randomUUID().toString(), "t1", "gmv", "gone_metric", "POSITIVE", true, 1L);
        JsonNode gone = byRelated(userCall("t1", "GET", "/api/metrics/gmv/attribution", null).json().at("/data/correlations"));
        assertThat(gone.path("isMissing").asBoolean()).isTrue();
        // relatedMetricDisplayName must be present as an explicit JSON null rather than omitted;
        // has() and isNull() check both.
        assertThat(gone.has("relatedMetricDisplayName")).isTrue();
        assertThat(gone.path("relatedMetricDisplayName").isNull()).isTrue();

        // Builds a 12-level tree from the inside out: each pass wraps the previous tree as the
        // children of one order_cnt item, so the first pass has null children and the last pass is
        // the root.
        Map<String, Object> deep = null;
        for (int i = 0; i < 12; i++) {
            // A HashMap is used because Map.of rejects the null children value of the first pass.
            Map<String, Object> item = new HashMap<>(Map.of("metricName", "order_cnt"));
            item.put("children", deep);
            deep = Map.of("expression", "order_cnt", "items", List.of(item));
        }
        String id = createdAttribution("factors", Map.of("metricName", "app_order_cnt", "name", "open-deep", "tree", deep));
        JsonNode k = userCall("t1", "GET", "/api/metrics/app_order_cnt/attribution", null).json().path("data");
        // The response for this metric is flagged as truncated.
        assertThat(k.path("truncated").asBoolean()).isTrue();
        JsonNode t = byId(k.path("factors"), id).path("tree");
        // Descending ten levels of children reaches a node with empty items, so nesting past that
        // depth is cut off; the tree built above has 12 levels.
        for (int i = 0; i < 10; i++) t = t.at("/items/0/children");
        assertThat(t.path("items")).isEmpty();
        // The flag is per response: the gmv read is not marked truncated.
        assertThat(userCall("t1", "GET", "/api/metrics/gmv/attribution", null).json().at("/data/truncated").asBoolean()).isFalse();
    }

    /**
     * Returns the correlation for gone_metric, or fails with the rows' JSON when it is absent.
     */
    private static JsonNode byRelated(JsonNode rows) {
        for (JsonNode r : rows) if (r.path("relatedMetric").asText().equals("gone_metric")) return r;
        throw new AssertionError(rows.toString());
    }
}
