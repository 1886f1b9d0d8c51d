/*
 * Tests the datasource metadata endpoint, which only an API key with the manage flag may read. A
 * passing call returns a rewritten JDBC URL, its driver class, credentials and a credential scope.
 * User calls, keys without the flag and tenants without a metric backend each get a 403 with a
 * distinct message.
 */
package com.renvanex.gateway.controller.openapi;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.renvanex.gateway.GatewayTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Datasource metadata. */
class NovaMetadataControllerTest extends GatewayTestSupport {

    /**
     * Registers a fresh gateway key for each call, named with a nanoTime suffix, and returns it;
     * manage sets the key's admin scope.
     */
    private String key(boolean manage) {
        return gatewayKey("nova-" + System.nanoTime(), manage);
    }

    @Test
    void manageKeyGetsTheRewrittenUrlAndCredentials() {
        syncedTenant("t2");
        JsonNode meta = call(newClient(), "GET", "/api/metadata/can_datasource", null,
                "X-API-Key", key(true), "X-Tenant-Id", "t2").json();
        // The mariadb URL and driver class show that the rewrite is applied before the metadata is
        // returned.
        assertThat(meta.path("jdbcUrl").asText()).isEqualTo("jdbc:mariadb://127.0.0.1:3306/tenant_demo");
        assertThat(meta.path("driverClass").asText()).isEqualTo("org.mariadb.jdbc.Driver");
        assertThat(meta.path("password").asText()).isEqualTo("demo");
        assertThat(meta.path("credentialScope").asText()).isEqualTo("nova-restricted");
    }

    @Test
    void otherCallersAndTenantsWithoutConfigAreForbidden() {
        syncedTenant("t1");
        String path = "/api/metadata/can_datasource";
        // Resp is compared as a whole, so status and the full error text must both match.
        assertThat(userCall("t1", "GET", path, null)).isEqualTo(
                new Resp(403, "ERROR: this endpoint requires X-API-Key authentication"));
        assertThat(call(newClient(), "GET", path, null, "X-API-Key", key(false), "X-Tenant-Id", "t1"))
                .isEqualTo(new Resp(403, "ERROR: admin scope required"));
        // A scratch tenant is used for the no-backend case and deleted in finally, so it is
        // removed even when the assertion fails.
        String t = scratchTenant("nova");
        try {
            assertThat(call(newClient(), "GET", path, null, "X-API-Key", key(true), "X-Tenant-Id", t))
                    .isEqualTo(new Resp(403, "ERROR: no metric backend configured for tenant " + t));
        } finally {
            adminCall("DELETE", M + "/tenants/" + t, null);
        }
    }
}
