/*
 * Checks the tenant JDBC config admin endpoints. On a scratch tenant a config is saved with its
 * password masked, tested with the masked password and with a wrong one, then deleted. A
 * PostgreSQL URL is tested directly, and tenant creation fills JDBC config from CIP, marking
 * engine types without a driver as unsupported. The scratch tenant and t3 are deleted in finally
 * blocks so a failure leaves no tenants behind.
 */
package com.renvanex.gateway.controller.admin;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.renvanex.gateway.GatewayTestSupport;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Tenant JDBC config and JDBC config from CIP. */
class JdbcConfigAdminControllerTest extends GatewayTestSupport {

    private static final String MARIADB_URL = "jdbc:mysql://127.0.0.1:3306/tenant_demo";

    @Test
    void configIsSavedMaskedTestedAndDeleted() {
        configureDatabases();
        String t = scratchTenant("jdbc");
        try {
            String path = M + "/jdbc-config/" + t;
            assertThat(adminCall("GET", path, null).body()).isEqualTo("{}");
            // A url without engineType is refused through the error field.
            assertThat(adminCall("POST", path, Map.of("url", MARIADB_URL)).json().path("error").asText())
                    .isEqualTo("engineType is required when url is set");
            JsonNode saved = adminCall("POST", path, Map.of("engineType", "MYSQL", "url", MARIADB_URL,
                    "username", "demo", "password", "demo", "maxRows", 2)).json();
            // The save response shows the password as six asterisks and reports MYSQL as
            // supported.
            assertThat(saved.path("password").asText()).isEqualTo("******");
            assertThat(saved.path("maxRows").asInt()).isEqualTo(2);
            assertThat(saved.path("supported").asBoolean()).isTrue();

            // A mutable copy so the password can be swapped later. Sending "******", the same as
            // the mask, still connects, so the saved password for tenant t is used in its place.
            Map<String, Object> test = new HashMap<>(Map.of("tenantId", t, "engineType", "MYSQL", "url", MARIADB_URL,
                    "username", "demo", "password", "******"));
            assertThat(adminCall("POST", M + "/jdbc-config/test", test).json().path("message").asText())
                    .isEqualTo("Connection successful");
            // A wrong password reaches the database, and the driver's Access denied text comes
            // back in message.
            test.put("password", "wrong");
            JsonNode failed = adminCall("POST", M + "/jdbc-config/test", test).json();
            assertThat(failed.path("success").asBoolean()).isFalse();
            assertThat(failed.path("message").asText()).contains("Access denied");

            assertThat(adminCall("DELETE", path, null).json().path("success").asBoolean()).isTrue();
            assertThat(adminCall("GET", path, null).body()).isEqualTo("{}");
        } finally {
            adminCall("DELETE", M + "/tenants/" + t, null);
        }
        // Once the tenant is deleted, its JDBC config path answers 404 instead of an empty object.
        assertThat(adminCall("GET", M + "/jdbc-config/" + t, null).status()).isEqualTo(404);
    }

    @Test
    void postgresqlConnectionTestSucceeds() {
        assertThat(adminCall("POST", M + "/jdbc-config/test", Map.of("engineType", "POSTGRESQL",
                "url", "jdbc:postgresql://127.0.0.1:5432/tenant_demo", "username", "postgres", "password", "postgres"))
                .json().path("success").asBoolean()).isTrue();
    }

    @Test
    void cipDatasourceIsPreviewedAndSavedOnTenantCreate() {
        syncedTenant("t1");
        // sync-from-cip returns the CIP datasource with the password unmasked, and t1's saved url
        // is the same PostgreSQL address.
        JsonNode preview = adminCall("POST", M + "/jdbc-config/t1/sync-from-cip", null).json();
        assertThat(preview.path("engineType").asText()).isEqualTo("POSTGRESQL");
        assertThat(preview.path("password").asText()).isEqualTo("postgres");
        assertThat(preview.path("supported").asBoolean()).isTrue();
        assertThat(adminCall("GET", M + "/jdbc-config/t1", null).json().path("url").asText())
                .isEqualTo("jdbc:postgresql://127.0.0.1:5432/tenant_demo");

        // CIP tenant t3 uses PRESTO, which has no driver
        adminCall("DELETE", M + "/tenants/t3", null);
        // The delete just above makes this create start fresh. Creating t3 pulls its PRESTO
        // datasource from CIP, which is stored but flagged unsupported, with the reason in
        // lastSyncError.
        adminCall("POST", M + "/tenants", Map.of("id", "t3", "name", "CIP t3", "authType", "APIKEY", "authValue", "x"));
        try {
            JsonNode t3 = adminCall("GET", M + "/jdbc-config/t3", null).json();
            assertThat(t3.path("engineType").asText()).isEqualTo("PRESTO");
            assertThat(t3.path("supported").asBoolean()).isFalse();
            assertThat(t3.path("lastSyncError").asText()).isEqualTo("engineType PRESTO has no JDBC driver in this build");
        } finally {
            adminCall("DELETE", M + "/tenants/t3", null);
        }
    }
}
