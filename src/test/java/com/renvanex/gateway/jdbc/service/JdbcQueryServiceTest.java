/*
 * Exercises the query endpoint's statement check and its markdown table output. Leading comments
 * and one trailing semicolon are accepted. A second statement, or a comment that hides a write, is
 * refused with 400. A tenant's maxRows setting cuts the result.
 */
package com.renvanex.gateway.jdbc.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.renvanex.gateway.GatewayTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The read-only rule and the markdown of JdbcQueryService, through POST /api/jdbc/query. */
class JdbcQueryServiceTest extends GatewayTestSupport {

    @Test
    void oneReadOnlyStatementPassesAfterLeadingCommentsAndATrailingSemicolon() {
        syncedTenant("t2");
        Resp r = userCall("t2", "POST", "/api/jdbc/query", Map.of("sql", "-- first order\n/* rendering */ "
                + "SELECT order_id, NULL AS n, 'a|b' AS p FROM demo_orders ORDER BY order_id LIMIT 1;"));
        // SQL NULL prints as the word NULL, and a pipe inside a value is escaped as \| so the
        // table keeps three columns. The row count follows a blank line.
        assertThat(r).isEqualTo(new Resp(200, "| order_id | n | p |\n| --- | --- | --- |\n| 1 | NULL | a\\|b |\n\n(1 rows)"));
        assertThat(userCall("t2", "POST", "/api/jdbc/query", Map.of("sql", "with x as (select 1 as v) select v from x"))
                .status()).isEqualTo(200);
        assertThat(userCall("t2", "POST", "/api/jdbc/query", Map.of("sql", "SELECT 1; DROP TABLE demo_orders")))
                .isEqualTo(new Resp(400, "ERROR: SQL validation error: only one statement is allowed"));
        // The leading block comment is skipped, so the SELECT written inside it cannot let the
        // DELETE through.
        assertThat(userCall("t2", "POST", "/api/jdbc/query", Map.of("sql", "/* SELECT */ DELETE FROM demo_orders"))
                .status()).isEqualTo(400);
    }

    @Test
    void resultIsCutAtMaxRows() {
        configureDatabases();
        String t = scratchTenant("maxrows");
        try {
            // A maxRows of 2 makes the footer report two rows, truncated at 2. The scratch tenant
            // is deleted in finally even if the check fails.
            adminCall("POST", M + "/jdbc-config/" + t, Map.of("engineType", "POSTGRESQL", "maxRows", 2,
                    "url", "jdbc:postgresql://127.0.0.1:5432/tenant_demo", "username", "postgres", "password", "postgres"));
            assertThat(userCall(t, "POST", "/api/jdbc/query", Map.of("sql", "SELECT order_id FROM demo_orders")).body())
                    .endsWith("\n\n(2 rows, truncated at 2)");
        } finally {
            adminCall("DELETE", M + "/tenants/" + t, null);
        }
    }
}
