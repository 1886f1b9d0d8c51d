/*
 * Checks the dataset list and dataset info endpoints once databases, the LLM setting and tenant t1
 * are configured. The list is CSV with a header row, one row per dataset, paging that names the
 * next page and a keyword filter; info gives sections for basics, fields and joins for one name or
 * several. One test removes the LLM setting and resyncs t2 to show the summary built from the
 * columns, then restores the setting and resyncs to show the other summary.
 */
package com.renvanex.gateway.controller.openapi;

import static org.assertj.core.api.Assertions.assertThat;

import com.renvanex.gateway.GatewayTestSupport;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Dataset list and dataset info against the CAN stand-in and the semantic database. */
class DatasetControllerTest extends GatewayTestSupport {

    @BeforeEach
    void setUp() {
        configureDatabases();
        configureLlm();
        syncedTenant("t1");
    }

    @Test
    void listGivesOneCsvRowPerDatasetWithPhysicalTableAndPages() {
        Resp all = userCall("t1", "GET", "/api/dataset/list", null);
        assertThat(all.status()).isEqualTo(200);
        assertThat(all.body()).contains("名称(name),显示名(displayName),概要(summary),物理表名(PHYSICAL_TABLE)\n");
        // users ends its row with an empty last column, so a dataset with no physical table leaves
        // that field blank.
        assertThat(all.body()).containsPattern("\norders,订单明细,[^\n]*,demo_orders\nusers,用户信息,[^\n]*,\n");

        // pageSize=1 returns the first row plus a trailer naming the next pageNum; the last page
        // carries no trailer.
        Resp first = userCall("t1", "GET", "/api/dataset/list?pageSize=1", null);
        assertThat(first.body()).contains("\norders,").doesNotContain("\nusers,")
                .endsWith("(hasNext=true, use pageNum=2 for more)");
        assertThat(userCall("t1", "GET", "/api/dataset/list?pageSize=1&pageNum=2", null).body())
                .contains("\nusers,").doesNotContain("hasNext");
        // This keyword matches users and not orders.
        assertThat(userCall("t1", "GET", "/api/dataset/list?keyword=" + enc("城市"), null).body())
                .contains("\nusers,").doesNotContain("\norders,");
        assertThat(userCall("t1", "GET", "/api/dataset/list?keyword=nothing-like-this", null).body())
                .isEqualTo("No datasets found.");
    }

    @Test
    void summaryComesFromTheLlmAndFallsBackToTheColumnsWithoutIt() {
        syncedTenant("t2");
        // The setting is restored in finally so a failing assertion does not leave later tests
        // without it.
        try {
            assertThat(adminCall("DELETE", M + "/llm-config", null).status()).isEqualTo(200);
            // Resyncing after the delete rebuilds t2's summaries without the LLM setting.
            adminCall("POST", M + "/tenants/t2/sync", null);
            // The fallback summary lists each column's display name, name, role and type, and is
            // quoted because it contains commas.
            assertThat(userCall("t2", "GET", "/api/dataset/list", null).body()).contains(
                    "shipments,发货单,\"发货单。字段：发货单ID(ship_id,DIMENSION,INT)；区域(region,DIMENSION,VARCHAR)；"
                            + "重量(weight,MEASURE,DOUBLE)。\",\n");
        } finally {
            configureLlm();
        }
        // After restoring the setting, a second resync replaces the column-based summary with the
        // other form.
        adminCall("POST", M + "/tenants/t2/sync", null);
        assertThat(userCall("t2", "GET", "/api/dataset/list", null).body())
                .contains("shipments,发货单,发货单：含 3 个字段（发货单ID、区域、重量）,\n");
    }

    @Test
    void infoGivesColumnsAndJoinsForOneOrSeveralNames() {
        Resp one = userCall("t1", "GET", "/api/dataset/info?name=orders", null);
        assertThat(one.status()).isEqualTo(200);
        // Joins are listed from this dataset's side: OUT, the related dataset and its table, then
        // the join condition.
        assertThat(one.body()).contains("# 基本信息\n", "orders,订单明细,每行一笔订单,demo_orders,true\n",
                "# 字段信息\n", "order_date,下单日期,DIMENSION,DATE,true,true\n", "amount,订单金额,MEASURE,DECIMAL,false,false\n",
                "# 关联关系\n", "OUT,MANY_TO_ONE,users,,orders.user_id=users.user_id\n");

        Resp two = userCall("t1", "GET", "/api/dataset/info?name=" + enc("orders，users"), null);
        // Names split on the full-width comma give one bracketed block per dataset; the same join
        // appears from users' side as IN with orders' table.
        assertThat(two.body()).contains("[orders]\n# 基本信息", "[users]\n# 基本信息", "users,用户信息,每行一个用户,,true\n",
                "IN,MANY_TO_ONE,orders,demo_orders,orders.user_id=users.user_id\n");
        // Equal first and last index means the notes section appears at most once, even with two
        // datasets.
        assertThat(two.body().indexOf("# 注意")).isEqualTo(two.body().lastIndexOf("# 注意"));

        Resp unknown = userCall("t1", "GET", "/api/dataset/info?name=no_such_ds", null);
        assertThat(unknown.status()).isEqualTo(400);
        assertThat(unknown.body()).isEqualTo("ERROR: [Anymetrics] dataset not found: no_such_ds");
    }
}
