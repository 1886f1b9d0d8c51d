/*
 * Posts SQL to the query endpoint and checks the replies: a SELECT comes back as a markdown table
 * with a row count, while a write statement, a blank statement, a database error and a freshly
 * made scratch tenant each map to their own status and plain-text error.
 */
package com.renvanex.gateway.controller.openapi;

import static org.assertj.core.api.Assertions.assertThat;

import com.renvanex.gateway.GatewayTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** SQL query on the tenant database. */
class JdbcQueryControllerTest extends GatewayTestSupport {

    @Test
    void selectAnswersAMarkdownTable() {
        syncedTenant("t1");
        Resp r = userCall("t1", "POST", "/api/jdbc/query",
                Map.of("sql", "SELECT province, SUM(amount) AS gmv FROM demo_orders GROUP BY province ORDER BY province"));
        assertThat(r.status()).isEqualTo(200);
        // The sums keep two decimal places, and the table ends with a blank line and the row
        // count.
        assertThat(r.body()).startsWith("| province | gmv |\n| --- | --- |\n| Guangdong | 425.50 |\n")
                .endsWith("\n\n(4 rows)");
    }

    @Test
    void refusedAndFailingQueriesAnswerTheirErrors() {
        syncedTenant("t1");
        // Status and body are compared together in one Resp.
        assertThat(userCall("t1", "POST", "/api/jdbc/query", Map.of("sql", "UPDATE demo_orders SET amount = 0")))
                .isEqualTo(new Resp(400, "ERROR: SQL validation error: "
                        + "only read-only statements (SELECT/WITH/SHOW/DESC/EXPLAIN) are allowed"));
        assertThat(userCall("t1", "POST", "/api/jdbc/query", Map.of("sql", " ")))
                .isEqualTo(new Resp(400, "ERROR: Missing required field: sql"));
        Resp dbError = userCall("t1", "POST", "/api/jdbc/query", Map.of("sql", "SELECT no_such_column FROM demo_orders"));
        // A statement that passes validation but fails in the database gives 500 with the database
        // message inside.
        assertThat(dbError.status()).isEqualTo(500);
        assertThat(dbError.body()).startsWith("ERROR: Query error: ").contains("no_such_column");

        // A freshly made tenant answers 503 and is deleted in finally whatever the outcome.
        String t = scratchTenant("noquery");
        try {
            assertThat(userCall(t, "POST", "/api/jdbc/query", Map.of("sql", "SELECT 1")).status()).isEqualTo(503);
        } finally {
            adminCall("DELETE", M + "/tenants/" + t, null);
        }
    }
}
