/*
 * Drives the batch write endpoint /api/resource/{type}/{action} for metrics, dimensions, datasets,
 * categories and relations as a user of t1, then checks that the writes reach the read endpoints.
 * Each test first sends an invalid body, then creates, updates and deletes its own items, whose
 * names and display names carry the run suffix so repeated runs do not clash with leftovers. Reads
 * catch up only after an asynchronous refresh, so tests poll with awaitRead or awaitRefresh
 * instead of asserting right after a write. Responses are JSON with a status of passed,
 * passed_with_warnings or failed, plus data, an error message or a per-item errors array.
 */
package com.renvanex.gateway.controller.openapi;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.renvanex.gateway.GatewayTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Resource writes through /api/resource/{type}/{action} and the refresh after them. */
class ResourceControllerTest extends GatewayTestSupport {

    /** Suffix making every name created here unique per run. */
    private static final String U = Long.toString(System.currentTimeMillis(), 36);
    /**
     * Shared caliber summing amount on the orders dataset by order_date; the create and the
     * validation tests reuse it so only names and display names differ between items.
     */
    private static final Map<String, String> ORDERS_SUM = Map.of("datasetName", "orders", "expr", "SUM(amount)",
            "metricTime", "order_date");

    @BeforeEach
    void tenant() {
        // t1 is synced before each test because the validation checks and the reads afterwards
        // depend on its synced metadata.
        syncedTenant("t1");
    }

    @Test
    void metricsAreCreatedFoundUpdatedAndDeleted() {
        String a = "i7_refund_" + U, b = "i7_refund_cnt_" + U;
        // The second item has an empty display name; the whole batch is refused with 400 and the
        // error names it by zero-based index, items[1].
        Resp bad = write("metric/create", List.of(Map.of("metric_name", a, "metric_display_name", "退款" + U,
                "type", "ATOMIC", "caliber", ORDERS_SUM), Map.of("metric_name", b, "metric_display_name", "")));
        assertThat(bad.status()).isEqualTo(400);
        assertThat(bad.json().path("error").asText()).isEqualTo("[Gateway] items[1]: metric_display_name required");

        // The create of a succeeding here shows the refused batch wrote nothing.
        // metric_category_id is sent as the string 2 and comes back resolved to its category name;
        // unit is set so the update can show it survives.
        Resp created = write("metric/create", List.of(
                Map.of("metric_name", a, "metric_display_name", "退款" + U, "type", "ATOMIC", "caliber", ORDERS_SUM,
                        "metric_category_id", "2", "unit", "元"),
                Map.of("metric_name", b, "metric_display_name", "退款笔数" + U, "type", "ATOMIC",
                        "caliber", Map.of("datasetName", "orders", "expr", "COUNT(order_id)", "metricTime", "order_date"))));
        assertThat(created.status()).isEqualTo(200);
        assertThat(created.json().path("status").asText()).isEqualTo("passed");
        // containsExactly also confirms that data keeps the request order.
        assertThat(created.json().path("data").findValuesAsText("metricName")).containsExactly(a, b);
        assertThat(created.json().path("data").get(0).path("metricCategoryName").asText()).isEqualTo("订单");
        // The new metric only becomes searchable after the refresh that follows the write, hence
        // the polling read.
        awaitRead("/api/metrics/search?keyword=" + enc(a), "- " + a + " |");

        // The update sends only the display name; the unit from the create still being there shows
        // that fields left out are kept.
        Resp updated = write("metric/update", List.of(Map.of("metric_name", a, "metric_display_name", "退款总额" + U)));
        assertThat(updated.status()).isEqualTo(200);
        JsonNode item = updated.json().path("data").get(0);
        assertThat(item.path("metricDisplayName").asText()).isEqualTo("退款总额" + U);
        assertThat(item.path("unit").asText()).isEqualTo("元");

        // Both metrics are deleted in one batch, each reported by name in request order.
        Resp deleted = write("metric/delete", List.of(Map.of("metric_name", a), Map.of("metric_name", b)));
        assertThat(deleted.status()).isEqualTo(200);
        assertThat(deleted.json().path("data").findValuesAsText("deleted")).containsExactly(a, b);
    }

    @Test
    void dimensionsAreCreatedUpdatedAndDeleted() {
        String a = "i7_pay_" + U, b = "i7_town_" + U;
        // COLUMN_BIND requires dataset_name; without it the item is refused with index 0.
        Resp bad = write("dimension/create", List.of(Map.of("dimension_name", a, "dimension_display_name", "支付" + U,
                "config", Map.of("type", "COLUMN_BIND", "value", "channel"))));
        assertThat(bad.status()).isEqualTo(400);
        assertThat(bad.json().path("error").asText())
                .isEqualTo("[Gateway] items[0]: dataset_name required when config.type is COLUMN_BIND");

        // The first dimension carries a value_list mapping app to APP, and the second a
        // dimension_category_id, sent as a string like the metric category id.
        Resp created = write("dimension/create", List.of(
                Map.of("dimension_name", a, "dataset_name", "orders", "dimension_display_name", "支付" + U,
                        "config", Map.of("type", "COLUMN_BIND", "value", "channel"),
                        "value_list", List.of(Map.of("value", "app", "name", "APP"))),
                Map.of("dimension_name", b, "dataset_name", "users", "dimension_display_name", "城镇" + U,
                        "dimension_category_id", "11", "config", Map.of("type", "COLUMN_BIND", "value", "city"))));
        assertThat(created.status()).isEqualTo(200);
        assertThat(created.json().path("data").findValuesAsText("dimName")).containsExactly(a, b);
        // Waits until a, created on the orders dataset, appears among gmv's dimensions with its
        // display name in parentheses.
        awaitRead("/api/metrics/gmv/dimensions", "- " + a + "(支付" + U + ")");

        // Only display name and description are sent; the config and value_list from the create
        // are expected back unchanged.
        Resp updated = write("dimension/update", List.of(Map.of("dimension_name", a,
                "dimension_display_name", "支付渠道" + U, "dimension_description", "下单渠道")));
        assertThat(updated.status()).isEqualTo(200);
        JsonNode item = updated.json().path("data").get(0);
        assertThat(item.path("dimDisplayName").asText()).isEqualTo("支付渠道" + U);
        assertThat(item.path("config").path("value").asText()).isEqualTo("channel");
        assertThat(item.path("valueList").get(0).path("name").asText()).isEqualTo("APP");

        Resp deleted = write("dimension/delete", List.of(Map.of("dimension_name", a), Map.of("dimension_name", b)));
        assertThat(deleted.status()).isEqualTo(200);
        assertThat(deleted.json().path("data").findValuesAsText("deleted")).containsExactly(a, b);
    }

    @Test
    void datasetsTakeTheirSourceFromCip() {
        String a = "i7_refunds_" + U, b = "i7_sql_" + U;
        Map<String, String> table = Map.of("type", "TABLE", "catalog", "demo", "schema", "public", "table", a);
        // A TABLE source without its table is refused before anything is written.
        Resp bad = write("dataset/create", List.of(Map.of("dataset_name", a, "dataset_display_name", "退款表" + U,
                "source_info", Map.of("type", "TABLE", "catalog", "demo", "schema", "public"))));
        assertThat(bad.status()).isEqualTo(400);
        assertThat(bad.json().path("error").asText()).isEqualTo("[Gateway] items[0]: source_info.table required for TABLE");

        // a is a TABLE source with one DIMENSION column whose expr uses the ['dataset'/'column']
        // form; b is an SQL source.
        Resp created = write("dataset/create", List.of(
                Map.of("dataset_name", a, "dataset_display_name", "退款表" + U, "source_info", table,
                        "def_columns", List.of(Map.of("name", "refund_id", "display_name", "退款ID", "type", "DIMENSION",
                                "expr", "['" + a + "'/'refund_id']", "source_column", "refund_id"))),
                Map.of("dataset_name", b, "dataset_display_name", "退款SQL" + U,
                        "source_info", Map.of("type", "SQL", "sql", "select 1 as x"))));
        assertThat(created.status()).isEqualTo(200);
        // sourceInfo comes back filled in for both types: content joins a datasource name with the
        // backquoted catalog.schema and the table, and datasourceItems carry the engine type and
        // name.
        JsonNode source = created.json().path("data").get(0).path("sourceInfo");
        assertThat(source.path("content").asText()).isEqualTo("demo_pg.`demo.public`." + a);
        assertThat(source.path("datasourceItems").get(0).path("queryEngineType").asText()).isEqualTo("POSTGRESQL");
        assertThat(created.json().path("data").get(1).path("sourceInfo").path("datasourceItems").get(0)
                .path("name").asText()).isEqualTo("Demo PG");
        // Dataset list rows read as name,display name, so the poll waits for that pair.
        awaitRead("/api/dataset/list?keyword=" + a, a + ",退款表" + U);

        Resp updated = write("dataset/update", List.of(Map.of("dataset_name", a, "dataset_display_name", "退款明细" + U)));
        assertThat(updated.status()).isEqualTo(200);
        assertThat(updated.json().path("data").get(0).path("displayName").asText()).isEqualTo("退款明细" + U);

        Resp deleted = write("dataset/delete", List.of(Map.of("dataset_name", a), Map.of("dataset_name", b)));
        assertThat(deleted.status()).isEqualTo(200);
        assertThat(deleted.json().path("data").findValuesAsText("deleted")).containsExactly(a, b);
    }

    @Test
    void categoriesAreCreatedUpdatedAndDeletedWithAWarning() {
        // Plain METRIC is not an accepted category_type; the valid form is CATEGORY_METRIC.
        Resp bad = write("category/create", Map.of("category_type", "METRIC", "category_name", "退款类" + U));
        assertThat(bad.status()).isEqualTo(400);
        assertThat(bad.json().path("error").asText()).startsWith("[Gateway] category_type must be one of");

        // Category bodies are a single object, not an array as for metrics, dimensions and
        // datasets; parent ids are sent and returned as strings.
        Resp created = write("category/create", Map.of("category_type", "CATEGORY_METRIC", "category_name", "退款类" + U,
                "parent_id", "1"));
        assertThat(created.status()).isEqualTo(200);
        JsonNode category = created.json().path("data").get(0);
        assertThat(category.path("parentId").asText()).isEqualTo("1");
        // The generated id is kept for the update and delete calls.
        String id = category.path("id").asText();

        // The update renames the category and moves it from parent 1 to parent 3.
        Resp updated = write("category/update", Map.of("category_type", "CATEGORY_METRIC", "category_id", id,
                "category_name", "退款分类" + U, "parent_id", "3"));
        assertThat(updated.status()).isEqualTo(200);
        assertThat(updated.json().path("data").get(0).path("name").asText()).isEqualTo("退款分类" + U);
        assertThat(updated.json().path("data").get(0).path("parentId").asText()).isEqualTo("3");

        // Deleting a category succeeds with status passed_with_warnings and a
        // RESOURCE_MOVE_ON_DELETE warning, still reporting the deleted id.
        Resp deleted = write("category/delete", Map.of("category_type", "CATEGORY_METRIC", "category_id", id));
        assertThat(deleted.status()).isEqualTo(200);
        assertThat(deleted.json().path("status").asText()).isEqualTo("passed_with_warnings");
        assertThat(deleted.json().path("warnings").get(0).path("code").asText()).isEqualTo("RESOURCE_MOVE_ON_DELETE");
        assertThat(deleted.json().path("data").get(0).path("deleted").asText()).isEqualTo(id);
    }

    @Test
    void relationsAreCreatedUpdatedAndDeleted() {
        String name = "i7_rel_" + U;
        // src_expr in plain dotted form is refused; conditions must use the ['dataset'/'column']
        // form that dst_expr already has.
        Resp bad = write("relation/create", Map.of("src_dataset_name", "users", "dst_dataset_name", "orders",
                "type", "ONE_TO_ONE", "relation_conditions", List.of(Map.of("src_expr", "users.user_id",
                        "dst_expr", "['orders'/'user_id']"))));
        assertThat(bad.status()).isEqualTo(400);
        assertThat(bad.json().path("error").asText()).startsWith("[Gateway] relation_conditions[0].src_expr must match");

        List<Map<String, String>> conditions = List.of(Map.of("src_expr", "['users'/'user_id']",
                "dst_expr", "['orders'/'user_id']"));
        // No operator is sent; the created condition comes back with = and a display name built as
        // source -> destination.
        Resp created = write("relation/create", Map.of("relation_name", name, "src_dataset_name", "users",
                "dst_dataset_name", "orders", "type", "ONE_TO_ONE", "relation_conditions", conditions));
        assertThat(created.status()).isEqualTo(200);
        JsonNode relation = created.json().path("data").get(0);
        assertThat(relation.path("relationDisplayName").asText()).isEqualTo("users -> orders");
        assertThat(relation.path("relationConditions").get(0).path("op").asText()).isEqualTo("=");
        String id = relation.path("id").asText();

        // The update sends neither relation_name nor conditions; the name from the create is
        // expected back while the type changes.
        Resp updated = write("relation/update", Map.of("relation_id", id, "src_dataset_name", "users",
                "dst_dataset_name", "orders", "type", "MANY_TO_ONE", "relation_display_name", "用户订单" + U));
        assertThat(updated.status()).isEqualTo(200);
        assertThat(updated.json().path("data").get(0).path("type").asText()).isEqualTo("MANY_TO_ONE");
        assertThat(updated.json().path("data").get(0).path("relationName").asText()).isEqualTo(name);

        Resp deleted = write("relation/delete", Map.of("relation_id", id));
        assertThat(deleted.status()).isEqualTo(200);
        assertThat(deleted.json().path("data").get(0).path("deleted").asText()).isEqualTo(id);
    }

    @Test
    void aWriteIsFollowedByAResourceWriteSync() {
        // since is taken before the write so the sync started by it qualifies; the category is
        // deleted afterwards as cleanup without checking the result.
        long since = System.currentTimeMillis();
        Resp created = write("category/create", Map.of("category_type", "CATEGORY_DIMENSION", "category_name", "刷新" + U));
        assertThat(created.status()).isEqualTo(200);
        awaitRefresh(since);
        write("category/delete", Map.of("category_type", "CATEGORY_DIMENSION",
                "category_id", created.json().path("data").get(0).path("id").asText()));
    }

    @Test
    void batchValidationReportsConflictsMissingReferencesAndDuplicatesPerItem() {
        // Caliber naming a dataset that does not exist, for the REFERENCE_NOT_FOUND case.
        Map<String, String> nowhere = Map.of("datasetName", "nosuch", "expr", "SUM(amount)", "metricTime", "order_date");
        String dup = "i7_dup_" + U;
        // Item 0 reuses the existing name gmv with that caliber, item 1 gives the unknown category
        // 99, and items 1 and 2 share a name while item 2 also reuses gmv's display name. Every
        // issue is reported per item instead of stopping at the first, and the batch fails as a
        // whole.
        Resp r = write("metric/create", List.of(
                Map.of("metric_name", "gmv", "metric_display_name", "新" + U, "type", "ATOMIC", "caliber", nowhere),
                Map.of("metric_name", dup, "metric_display_name", "重一" + U, "type", "ATOMIC", "caliber", ORDERS_SUM,
                        "metric_category_id", "99"),
                Map.of("metric_name", dup, "metric_display_name", "成交金额", "type", "ATOMIC", "caliber", ORDERS_SUM)));
        assertThat(r.status()).isEqualTo(400);
        assertThat(r.json().path("status").asText()).isEqualTo("failed");
        // Each issue reads as code, field and item index; order is not checked.
        assertThat(issues(r)).containsExactlyInAnyOrder(
                "NAME_CONFLICT metric_name 0", "REFERENCE_NOT_FOUND caliber.dataset_name 0",
                "REQUEST_DUPLICATE_NAME metric_name 1", "REFERENCE_NOT_FOUND metric_category_id 1",
                "REQUEST_DUPLICATE_NAME metric_name 2", "DISPLAY_NAME_CONFLICT metric_display_name 2");

        // An update of one existing and one missing dimension reports only the missing one, at
        // index 1.
        Resp missing = write("dimension/update", List.of(Map.of("dimension_name", "province"),
                Map.of("dimension_name", "i7_nosuch_" + U)));
        assertThat(issues(missing)).containsExactly("TARGET_NOT_FOUND dimension_name 1");
    }

    @Test
    void anUpstreamFailureOfOneItemAnswersItsErrorAfterTheOthersAreWritten() {
        // user_name is an OFFLINE dimension: absent from the synced index, present upstream
        String ok = "i7_town2_" + U;
        // since is read before the write because a refresh is expected even though the batch
        // fails: ok is written before user_name is refused.
        long since = System.currentTimeMillis();
        Resp r = write("dimension/create", List.of(
                Map.of("dimension_name", ok, "dataset_name", "users", "dimension_display_name", "城镇二" + U,
                        "config", Map.of("type", "COLUMN_BIND", "value", "city")),
                Map.of("dimension_name", "user_name", "dataset_name", "users", "dimension_display_name", "名字" + U,
                        "config", Map.of("type", "COLUMN_BIND", "value", "user_name"))));
        // user_name passes the gateway checks and is refused by the backend, whose message comes
        // back with its own prefix and a trace_id.
        assertThat(r.status()).isEqualTo(400);
        assertThat(r.json().path("error").asText()).isEqualTo("[Anymetrics] dimension already exists: user_name");
        assertThat(r.json().path("trace_id").asText()).isNotBlank();
        awaitRefresh(since);
        // ok was kept despite the failed batch: it shows among user_cnt's dimensions and is then
        // deleted.
        awaitRead("/api/metrics/user_cnt/dimensions", "- " + ok + "(");
        assertThat(write("dimension/delete", List.of(Map.of("dimension_name", ok))).status()).isEqualTo(200);
    }

    @Test
    void anUnknownEndpointIs404AndABatchNeedsAnArray() {
        // An unsupported action answers 404 naming the endpoint path.
        Resp unknown = write("metric/rename", List.of(Map.of("metric_name", "gmv")));
        assertThat(unknown.status()).isEqualTo(404);
        assertThat(unknown.json().path("error").asText()).isEqualTo("[Gateway] unknown resource endpoint: metric/rename");
        // dataset/delete needs an array even for a single item; a bare object is refused with 400.
        Resp object = write("dataset/delete", Map.of("dataset_name", "orders"));
        assertThat(object.status()).isEqualTo(400);
        assertThat(object.json().path("error").asText()).isEqualTo("[Gateway] JSON body must be a non-empty array");
    }

    private Resp write(String endpoint, Object body) {
        // Sends body as a user of t1; body is a list for metrics, dimensions and datasets and a
        // map for categories and relations.
        return userCall("t1", "POST", "/api/resource/" + endpoint, body);
    }

    private static List<String> issues(Resp r) {
        List<String> out = new ArrayList<>();
        // Flattens the errors array into code, field and item_index strings for comparison.
        r.json().path("errors").forEach(e -> out.add(e.path("code").asText() + " " + e.path("field").asText()
                + " " + e.path("item_index").asText()));
        return out;
    }

    /** Waits until an open-API read of t1 shows {@code text}. */
    private void awaitRead(String path, String text) {
        // Polls up to 150 times at 200 ms, about 30 seconds, then asserts once more so a timeout
        // fails with the body in the message.
        for (int i = 0; i < 150 && !userCall("t1", "GET", path, null).body().contains(text); i++) {
            sleep(200);
        }
        assertThat(userCall("t1", "GET", path, null).body()).contains(text);
    }

    /** Waits for a successful RESOURCE_WRITE sync of t1 started at or after {@code since}. */
    private void awaitRefresh(long since) {
        // Reads t1's sync history every 200 ms for up to 150 rounds, about 30 seconds, looking for
        // a row with trigger RESOURCE_WRITE, status SUCCESS and startedAt not before since;
        // startedAt is compared with a System.currentTimeMillis value.
        for (int i = 0; i < 150; i++) {
            for (JsonNode row : adminCall("GET", M + "/tenants/t1/sync-history", null).json()) {
                if (row.path("trigger").asText().equals("RESOURCE_WRITE") && row.path("status").asText().equals("SUCCESS")
                        && row.path("startedAt").asLong() >= since) {
                    return;
                }
            }
            sleep(200);
        }
        // Reached only when no matching row appeared within the wait.
        throw new AssertionError("no RESOURCE_WRITE sync of t1 since " + since);
    }
}
