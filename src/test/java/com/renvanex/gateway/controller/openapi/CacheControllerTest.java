/*
 * Checks the cache status and refresh endpoints for a user of t1: status lists cache data for both
 * synced tenants, and refresh moves only t1's refresh time forward without adding a sync-history
 * row. A call without credentials gets 401.
 */
package com.renvanex.gateway.controller.openapi;

import static org.assertj.core.api.Assertions.assertThat;

import com.renvanex.gateway.GatewayTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Cache status and refresh. */
class CacheControllerTest extends GatewayTestSupport {

    @Test
    void statusListsCachedTenantsAndRefreshResyncsOnlyTheCallersTenantWithoutHistory() {
        syncedTenant("t1");
        syncedTenant("t2");
        JsonNode status = userCall("t1", "GET", "/api/cache/status", null).json();
        assertThat(status.path("message").asText()).isEqualTo("Cache status.");
        assertThat(status.at("/data/t1/cachedMetrics").asInt()).isPositive();
        long t1Before = status.at("/data/t1/lastRefreshTime").asLong();
        long t2Before = status.at("/data/t2/lastRefreshTime").asLong();
        // get(0) is taken as the newest sync-history row; an unchanged id after the refresh shows
        // no row was added.
        long newestRow = adminCall("GET", M + "/tenants/t1/sync-history", null).json().get(0).path("id").asLong();

        // The pause lets the refreshed timestamp differ from the earlier one; without it both
        // could be equal and isGreaterThan would fail.
        sleep(5);
        JsonNode r = userCall("t1", "POST", "/api/cache/refresh", null).json();
        assertThat(r.path("success").asBoolean()).isTrue();
        assertThat(r.path("message").asText()).isEqualTo("Cache refreshed successfully.");
        assertThat(r.at("/data/t1/lastRefreshTime").asLong()).isGreaterThan(t1Before);
        // t2's time must not change, since refresh is limited to the caller's tenant.
        assertThat(r.at("/data/t2/lastRefreshTime").asLong()).isEqualTo(t2Before);
        assertThat(adminCall("GET", M + "/tenants/t1/sync-history", null).json().get(0).path("id").asLong()).isEqualTo(newestRow);
        assertThat(call(newClient(), "GET", "/api/cache/status", null).status()).isEqualTo(401);
    }
}
