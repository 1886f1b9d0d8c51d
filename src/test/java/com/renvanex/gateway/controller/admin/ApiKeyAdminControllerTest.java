/*
 * Walks one gateway API key of tenant t1 through its life. The test creates it, checks its format
 * and masked prefix, and is refused a duplicate name and an unknown tenant. It then uses the key
 * through the header and the query parameter and reads its call count and last-use time from the
 * list. After deactivating it, the key is refused with plain-text 401. A second key with the
 * manage right must reach /api/mgmt, and deleting the first key succeeds once and then returns
 * 404.
 */
package com.renvanex.gateway.controller.admin;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.renvanex.gateway.GatewayTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Gateway API keys. */
class ApiKeyAdminControllerTest extends GatewayTestSupport {

    @Test
    void createdKeyPassesTheGuardsCountsItsCallsAndIsRefusedOnceDeactivated() {
        syncedTenant("t1");
        // The nanoTime suffix keeps the name unique across runs, so the duplicate check below only
        // trips on this test's own second create.
        String name = "j8-" + System.nanoTime();
        JsonNode created = adminCall("POST", M + "/api-keys", Map.of("name", name, "tenantId", "t1")).json();
        String key = created.path("key").asText();
        // The key is "gw_" plus 32 characters, 35 in all.
        assertThat(key).startsWith("gw_").hasSize(35);
        // The prefix shown to admins is the first 12 characters of the key followed by "...".
        assertThat(created.path("keyPrefix").asText()).isEqualTo(key.substring(0, 12) + "...");
        // Admin validation errors use an "error" field, not the message of the success envelope.
        Resp dup = adminCall("POST", M + "/api-keys", Map.of("name", name, "tenantId", "t1"));
        assertThat(dup.status()).isEqualTo(400);
        assertThat(dup.json().path("error").asText()).isEqualTo("API key name already exists: " + name);
        assertThat(adminCall("POST", M + "/api-keys", Map.of("name", name + "-u", "tenantId", "nope")).json()
                .path("error").asText()).isEqualTo("Unknown tenantId: nope");

        // One call through the header and one through the apikey query parameter. The count
        // checked below is 2 because this key is new.
        assertThat(call(newClient(), "GET", "/api/cache/status", null, "X-API-Key", key).status()).isEqualTo(200);
        assertThat(call(newClient(), "GET", "/api/cache/status?apikey=" + key, null).status()).isEqualTo(200);
        JsonNode listed = null;
        for (JsonNode k : adminCall("GET", M + "/api-keys", null).json()) {
            if (k.path("name").asText().equals(name)) listed = k;
        }
        assertThat(listed.path("callCount").asLong()).isEqualTo(2);
        assertThat(listed.path("lastUsedAt").isNumber()).isTrue();
        // The list must never expose the full key, only its metadata.
        assertThat(listed.has("key")).isFalse();

        String id = created.path("id").asText();
        // The PUT answer echoes the updated key, so its active flag can be checked right away.
        assertThat(adminCall("PUT", M + "/api-keys/" + id, Map.of("active", false)).json().path("active").asBoolean())
                .isFalse();
        Resp refused = call(newClient(), "GET", "/api/cache/status", null, "X-API-Key", key);
        assertThat(refused.status()).isEqualTo(401);
        assertThat(refused.body()).isEqualTo("ERROR: Invalid or inactive API key.");

        JsonNode manage = adminCall("POST", M + "/api-keys",
                Map.of("name", name + "-m", "tenantId", "t1", "canManageKeys", true)).json();
        Resp mgmt = call(newClient(), "GET", "/api/mgmt/catalog/counts", null,
                "X-API-Key", manage.path("key").asText(), "X-Tenant-Id", "t1");
        // Tenant t1 was synced from the CAN stub, so its metric count is above zero.
        assertThat(mgmt.json().path("data").path("metrics").asInt()).isPositive();

        assertThat(adminCall("DELETE", M + "/api-keys/" + id, null).status()).isEqualTo(200);
        // The second delete of the same id returns 404, so a delete cannot silently succeed twice.
        assertThat(adminCall("DELETE", M + "/api-keys/" + id, null).status()).isEqualTo(404);
        adminCall("DELETE", M + "/api-keys/" + manage.path("id").asText(), null);
    }
}
