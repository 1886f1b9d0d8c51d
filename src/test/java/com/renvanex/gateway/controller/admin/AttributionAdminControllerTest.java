/*
 * Exercises the attribution admin endpoints under A for tenant t1. Factor trees, dimension level
 * lists and metric correlations are created, read back per metric with display names filled in,
 * filtered to defaults, updated and deleted, and invalid writes are checked against their exact
 * error messages. The two static helpers are public so other tests can build factor trees and pick
 * rows by id. The first test depends on a later default factor for a metric clearing the flag on
 * an earlier one. The second depends on its own app_order_share -> gmv edge, so that a gmv factor
 * built on app_order_share closes a cycle.
 */
package com.renvanex.gateway.controller.admin;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.renvanex.gateway.GatewayTestSupport;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Attribution knowledge through the admin API. Enabled factor edges only point down the metric order
 *  aov > app_order_share > gmv > app_order_cnt > order_cnt > user_cnt, so the attribution tests never cycle. */
public class AttributionAdminControllerTest extends GatewayTestSupport {

    private static final String A = M + "/attribution";

    /**
     * Builds the request shape of a factor tree: the formula text plus one item per metric name,
     * each a single-key map. For example tree("gmv / order_cnt", "gmv", "order_cnt") gives items
     * [{metricName: gmv}, {metricName: order_cnt}]. The server compares these names with the ones
     * in the formula, so passing fewer names produces the mismatch error tested below.
     */
    public static Map<String, Object> tree(String expression, String... items) {
        return Map.of("expression", expression, "items", Arrays.stream(items).map(i -> Map.of("metricName", i)).toList());
    }

    /**
     * Scans a JSON array for the row whose id text equals id. When no row matches it fails the
     * test and prints the whole array, instead of returning null, so callers can chain path()
     * straight onto the result.
     */
    public static JsonNode byId(JsonNode rows, String id) {
        for (JsonNode r : rows) if (r.path("id").asText().equals(id)) return r;
        throw new AssertionError("no row " + id + " in " + rows);
    }

    /**
     * Posts body unchanged and expects a 400 whose message field matches exactly. The body must
     * therefore carry every field the endpoint needs, tenantId included.
     */
    private void assertRejected(String path, Map<String, Object> body, String message) {
        Resp r = adminCall("POST", A + path, body);
        assertThat(r.status()).isEqualTo(400);
        assertThat(r.json().path("message").asText()).isEqualTo(message);
    }

    @Test
    void factorsDimensionsAndCorrelationsAreSavedWithOneDefaultPerMetric() {
        syncedTenant("t1");
        // f1 and f2 are both flagged default for aov. After f2 is saved, the read below expects f1
        // to have lost the flag: each metric keeps at most one default, and the later save wins.
        String f1 = createdAttribution("factors", Map.of("metricName", "aov", "name", "adm-f1", "isDefault", true,
                "tree", tree("gmv / order_cnt", "gmv", "order_cnt")));
        String f2 = createdAttribution("factors", Map.of("metricName", "aov", "name", "adm-f2", "isDefault", true,
                "tree", tree("gmv / user_cnt", "gmv", "user_cnt")));
        String d = createdAttribution("dimensions", Map.of("metricName", "aov", "name", "adm-geo",
                "levels", List.of(Map.of("dimensionName", "province"), Map.of("dimensionName", "city"))));
        // Created as NEGATIVE and then switched by PUT, so the read below shows whether the update
        // took effect.
        String c = createdAttribution("correlations", Map.of("metricName", "aov", "relatedMetric", "user_cnt", "direction", "NEGATIVE"));
        assertThat(adminCall("PUT", A + "/correlations/" + c, Map.of("direction", "POSITIVE")).status()).isEqualTo(200);

        // Reads all knowledge for aov in t1. The factors, dimensions and correlations arrays come
        // back with display names for each referenced metric and dimension, for example the second
        // tree item, user_cnt.
        JsonNode k = adminCall("GET", A + "/aov?tenantId=t1", null).json().path("data");
        assertThat(k.path("metricDisplayName").asText()).isEqualTo("客单价");
        assertThat(byId(k.path("factors"), f1).path("isDefault").asBoolean()).isFalse();
        assertThat(byId(k.path("factors"), f2).path("updatedBy").asText()).isEqualTo(ADMIN_USER);
        assertThat(byId(k.path("factors"), f2).at("/tree/items/1/metricDisplayName").asText()).isEqualTo("用户数");
        assertThat(byId(k.path("dimensions"), d).at("/levels/1/dimensionDisplayName").asText()).isEqualTo("城市");
        assertThat(byId(k.path("correlations"), c).path("direction").asText()).isEqualTo("POSITIVE");
        assertThat(adminCall("GET", A + "?tenantId=t1", null).json().path("data").toString()).contains("\"aov\"");

        // With knowledgeType=factors and onlyDefault=true, only the default factor f2 comes back.
        // The dimensions array is empty even though d exists.
        JsonNode defaults = adminCall("GET", A + "/aov?tenantId=t1&knowledgeType=factors&onlyDefault=true", null).json().path("data");
        assertThat(defaults.path("factors").findValuesAsText("id")).contains(f2).doesNotContain(f1);
        assertThat(defaults.path("dimensions")).isEmpty();

        // The second delete of the same id answers 404, so repeating a delete is not reported as
        // success.
        assertThat(adminCall("DELETE", A + "/factors/" + f1, null).status()).isEqualTo(200);
        assertThat(adminCall("DELETE", A + "/factors/" + f1, null).status()).isEqualTo(404);
    }

    @Test
    void invalidWritesAreRejectedAndValidateOnlyReports() {
        syncedTenant("t1");
        // Creates the edge app_order_share -> gmv. The gmv factor below, built on app_order_share,
        // then closes a loop of length two, and the error lists the path starting and ending at
        // gmv.
        createdAttribution("factors", Map.of("metricName", "app_order_share", "name", "adm-share", "tree", tree("gmv * 2", "gmv")));
        Map<String, Object> cycle = Map.of("tenantId", "t1", "metricName", "gmv", "name", "adm-cycle",
                "tree", tree("app_order_share", "app_order_share"));
        assertRejected("/factors", cycle, "circular dependency: gmv -> app_order_share -> gmv");
        // The validate endpoint reports the same message a save would, but as valid=false with an
        // errors array instead of a 400.
        JsonNode v = adminCall("POST", A + "/factors/validate", cycle).json().path("data");
        assertThat(v.path("valid").asBoolean()).isFalse();
        assertThat(v.at("/errors/0").asText()).isEqualTo("circular dependency: gmv -> app_order_share -> gmv");
        // The formula "order_cnt *" is 11 characters long, so pos 11 is its end, where a factor
        // was expected after the trailing operator.
        assertThat(adminCall("POST", A + "/factors/validate", Map.of("tenantId", "t1", "metricName", "gmv",
                "tree", tree("order_cnt *", "order_cnt"))).json().at("/data/errors/0").asText())
                .isEqualTo("formula syntax error at pos 11: expected factor after operator");
        assertThat(adminCall("POST", A + "/factors/validate", Map.of("tenantId", "t1", "metricName", "gmv",
                "tree", tree("order_cnt * 2", "order_cnt"))).json().at("/data/valid").asBoolean()).isTrue();

        // Each body below is otherwise valid, so exactly one rule fails in turn: formula names
        // against item names, unknown factor metric, unknown target metric, blank tenantId,
        // unknown dimension.
        assertRejected("/factors", Map.of("tenantId", "t1", "metricName", "aov", "name", "x",
                "tree", tree("gmv + user_cnt", "gmv")), "formula/items mismatch: formula has [gmv, user_cnt], items has [gmv]");
        assertRejected("/factors", Map.of("tenantId", "t1", "metricName", "aov", "name", "x",
                "tree", tree("nope", "nope")), "unknown factor metric: nope");
        assertRejected("/factors", Map.of("tenantId", "t1", "metricName", "nope", "name", "x",
                "tree", tree("gmv", "gmv")), "unknown metric: nope");
        assertRejected("/factors", Map.of("tenantId", "", "metricName", "aov", "name", "x",
                "tree", tree("gmv", "gmv")), "tenantId is required");
        assertRejected("/dimensions", Map.of("tenantId", "t1", "metricName", "aov", "name", "x",
                "levels", List.of(Map.of("dimensionName", "nope"))), "unknown dimension: nope");

        Map<String, Object> corr = Map.of("metricName", "aov", "relatedMetric", "app_order_cnt", "direction", "POSITIVE");
        createdAttribution("correlations", corr);
        // corr has no tenantId, so the copy adds it because assertRejected sends the body
        // unchanged. The same (metric, related metric) pair is then rejected as a duplicate.
        Map<String, Object> again = new HashMap<>(corr);
        again.put("tenantId", "t1");
        assertRejected("/correlations", again, "duplicate correlation: (aov, app_order_cnt) already exists");
        // The pair is still a duplicate, yet the reply names the invalid direction, so direction
        // is checked before the duplicate pair.
        again.put("direction", "up");
        assertRejected("/correlations", again, "invalid direction: up");
    }
}
