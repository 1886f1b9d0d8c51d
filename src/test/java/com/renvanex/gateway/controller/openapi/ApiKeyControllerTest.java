/*
 * Checks the key-resolve endpoint: a key from gatewayKey with true resolves a user's key from the
 * synced tenant data, a user-level call is refused, and admin calls expose each validation message
 * for tenant and user.
 */
package com.renvanex.gateway.controller.openapi;

import static org.assertj.core.api.Assertions.assertThat;

import com.renvanex.gateway.GatewayTestSupport;

import org.junit.jupiter.api.Test;

/** Resolving a user's CAN platform key. */
class ApiKeyControllerTest extends GatewayTestSupport {

    @Test
    void manageKeyResolvesTheUsersCanKeyFromTheSemanticDatabase() {
        syncedTenant("t1");
        String manage = gatewayKey("resolve-" + System.nanoTime(), true);
        Resp ok = call(newClient(), "GET", "/api/keys/resolve?tenantId=t1&userId=u1", null, "X-API-Key", manage);
        // The expected key is fixed test data for u1 in tenant t1.
        assertThat(ok.json().path("data").asText()).isEqualTo("can-pk-alice-0001");
        assertThat(ok.json().path("message").asText()).isEqualTo("ok");
    }

    @Test
    void callersAndUsersAreChecked() {
        syncedTenant("t1");
        // userCall gets 403, so ordinary user credentials cannot resolve keys.
        assertThat(userCall("t1", "GET", "/api/keys/resolve?tenantId=t1&userId=u1", null).status()).isEqualTo(403);
        String base = "/api/keys/resolve?tenantId=";
        assertThat(resolve(base + "nope&userId=u1")).isEqualTo("400 Unknown tenantId: nope");
        assertThat(resolve(base + "t1&userId=")).isEqualTo("400 userId is required");
        assertThat(resolve(base + "t1&userId=u9")).isEqualTo("400 Invalid userId for tenant t1");
        // u2's only key is deleted in the semantic database
        assertThat(resolve(base + "t1&userId=u2")).startsWith("404 ");
    }

    /**
     * Joins status and message with a space, so each check compares one string such as 400 userId
     * is required.
     */
    private String resolve(String path) {
        Resp r = call(admin(), "GET", path, null, "X-Admin-Tenant-Id", "t1");
        return r.status() + " " + r.json().path("message").asText();
    }
}
