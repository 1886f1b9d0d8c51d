/*
 * Checks the admin db-config endpoints for the semantic and CIP databases. The saved password is
 * written encrypted to config/db-config.json, and deleting the config breaks key resolution and
 * CIP JDBC sync until the config is saved again. The finally block posts CONFIG back, so later
 * tests keep working pools even if an assertion fails midway. A second test sends good and bad
 * targets to the connection-test endpoint.
 */
package com.renvanex.gateway.controller.admin;

import static org.assertj.core.api.Assertions.assertThat;

import com.renvanex.gateway.GatewayTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Semantic/CIP database config; what depends on it (platform keys, JDBC config from CIP) follows a delete and a new save. */
class DatabaseConfigAdminControllerTest extends GatewayTestSupport {

    /**
     * Posted back after the delete. Its cipDatabase must agree with the value the first read
     * expects.
     */
    private static final Map<String, Object> CONFIG = Map.of("host", "127.0.0.1", "port", 5432, "username", "postgres",
            "password", "postgres", "dbType", "PostgreSQL", "semanticDatabase", "can_semantic", "cipDatabase", "can_cip");

    @Test
    void savedConfigIsStoredEncryptedAndDeleteAndSaveRebuildThePools() throws Exception {
        syncedTenant("t1");
        assertThat(adminCall("GET", M + "/db-config", null).json().path("cipDatabase").asText()).isEqualTo("can_cip");
        // The stored file holds the password behind an ENC: prefix instead of as plain text.
        assertThat(Files.readString(Path.of("config", "db-config.json"))).contains("\"password\" : \"ENC:");
        String resolve = "/api/keys/resolve?tenantId=t1&userId=u1";
        try {
            assertThat(adminCall("DELETE", M + "/db-config", null).json().path("success").asBoolean()).isTrue();
            assertThat(adminCall("GET", M + "/db-config", null).body()).isEqualTo("{}");
            // With no config, the key resolve call fails with 500, and CIP sync reports the
            // missing database in syncError rather than failing the request.
            assertThat(call(admin(), "GET", resolve, null, "X-Admin-Tenant-Id", "t1").status()).isEqualTo(500);
            assertThat(adminCall("POST", M + "/jdbc-config/t1/sync-from-cip", null).json().path("syncError").asText())
                    .isEqualTo("CIP database is not configured");
        } finally {
            assertThat(adminCall("POST", M + "/db-config", CONFIG).status()).isEqualTo(200);
        }
        // After the save, the same resolve returns the tenant's key again, so the dependent
        // connections work once more.
        assertThat(call(admin(), "GET", resolve, null, "X-Admin-Tenant-Id", "t1").json().path("data").asText())
                .isEqualTo("can-pk-alice-0001");
        assertThat(adminCall("POST", M + "/jdbc-config/t1/sync-from-cip", null).json().path("supported").asBoolean())
                .isTrue();
        assertThat(adminCall("POST", M + "/db-config", Map.of("host", " ")).status()).isEqualTo(400);
    }

    @Test
    void connectionTestAnswersSuccessOrTheDriverMessage() {
        Map<String, Object> target = Map.of("host", "127.0.0.1", "port", 5432, "database", "can_cip",
                "username", "postgres", "password", "postgres");
        assertThat(adminCall("POST", M + "/db-config/test", target).json().path("success").asBoolean()).isTrue();
        // The unknown database name must appear in the returned driver message, and success is
        // false rather than an HTTP error.
        Resp bad = adminCall("POST", M + "/db-config/test", Map.of("host", "127.0.0.1", "database", "no_such_db_i9",
                "username", "postgres", "password", "postgres"));
        assertThat(bad.json().path("success").asBoolean()).isFalse();
        assertThat(bad.json().path("message").asText()).contains("no_such_db_i9");
        // A body with only a host, lacking database and credentials, gets 400 instead of a failed
        // test result.
        assertThat(adminCall("POST", M + "/db-config/test", Map.of("host", "127.0.0.1")).status()).isEqualTo(400);
    }
}
