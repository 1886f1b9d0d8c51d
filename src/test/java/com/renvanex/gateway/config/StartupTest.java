/*
 * Covers start-up outside the shared test server. One test shows that the start is refused when no
 * datasource URL is given. The other drops and recreates a PostgreSQL database, starts the program
 * on it without a web server and checks that Flyway reaches version 4 and that every table in
 * TABLES can be queried. TABLES is public so the H2 test in AdminSessionTest can run the same
 * check.
 */
package com.renvanex.gateway.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.renvanex.gateway.CanGatewayApplication;

import java.util.List;

import org.flywaydb.core.Flyway;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.WebApplicationType;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/** The start-up chain — the guard, and Flyway V1 + V4 on PostgreSQL (H2: ApplicationStartTest). */
public class StartupTest {

    /**
     * The table names both migration tests check. Each is queried with COUNT(*), which throws if
     * the table is missing.
     */
    public static final List<String> TABLES = List.of("tenants", "metrics", "dimensions", "tenant_synonyms",
            "resource_categories", "data_themes", "data_theme_metrics", "data_theme_dimensions",
            "data_theme_datasets", "attribution_factor", "attribution_dimension", "attribution_correlation",
            "api_keys", "can_auth_usage", "sync_history", "sync_history_delta", "dim_values", "dim_value_meta",
            "jdbc_configs");

    @Test
    void startWithoutDatasourceUrlFailsWithTheGuardsMessage() {
        // Admin password and secret are given but no datasource URL, so the failure can only come
        // from the datasource guard.
        assertThatThrownBy(() -> new SpringApplicationBuilder(CanGatewayApplication.class)
                .web(WebApplicationType.NONE).run("--gateway.admin.password=x", "--gateway.admin.secret=y"))
                .hasMessageContaining("CAN Gateway is missing spring.datasource.url")
                .hasMessageContaining("application.yml.example");
    }

    @Test
    void startsOnPostgresAndMigratesToVersion4() {
        JdbcTemplate admin = new JdbcTemplate(new org.springframework.jdbc.datasource.DriverManagerDataSource(
                "jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres"));
        admin.execute("DROP DATABASE IF EXISTS can_gateway_test");
        admin.execute("CREATE DATABASE can_gateway_test");
        // The CAN URLs point at port 9 on localhost. The test only needs start-up and migration to
        // succeed, not any CAN response.
        try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(CanGatewayApplication.class)
                .web(WebApplicationType.NONE).run(
                        "--spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/can_gateway_test",
                        "--spring.datasource.username=postgres", "--spring.datasource.password=postgres",
                        "--gateway.admin.password=x", "--gateway.admin.secret=y",
                        "--can.api.base-url=http://127.0.0.1:9/anymetrics", "--can.query.base-url=http://127.0.0.1:9/semantic")) {
            assertThat(ctx.getBean(Flyway.class).info().current().getVersion().getVersion()).isEqualTo("4");
            JdbcTemplate jdbc = ctx.getBean(JdbcTemplate.class);
            for (String t : TABLES) {
                // COUNT(*) always returns a row, so the assertion really checks that the query
                // runs, meaning the table exists.
                assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM " + t, Integer.class)).as(t).isNotNull();
            }
        }
    }
}
