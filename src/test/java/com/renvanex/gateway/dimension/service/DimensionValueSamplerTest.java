/*
 * Checks that a tenant's own sample size and sample TTL take precedence over the global ones when
 * a sync collects dimension sample values. Tenant t2 is changed through the admin API, whose
 * update starts a sync, and the region samples are read back from the admin dimensions list once
 * that sync has ended. A finally block puts the overrides back so later tests see t2 with the
 * global settings again.
 */
package com.renvanex.gateway.dimension.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.renvanex.gateway.GatewayTestSupport;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The tenant's own sample size and TTL drive the sampling of a sync. */
class DimensionValueSamplerTest extends GatewayTestSupport {

    /**
     * Finds t2 in the admin tenant list, failing the test if it is absent.
     */
    private JsonNode t2() {
        for (JsonNode t : adminCall("GET", M + "/tenants", null).json()) if (t.path("id").asText().equals("t2")) return t;
        throw new AssertionError("no t2");
    }

    /**
     * Returns region's sample values as JSON text, or null when t2 has no region dimension.
     */
    private String regionSamples() {
        for (JsonNode d : adminCall("GET", M + "/tenants/t2/dimensions", null).json()) {
            if (d.path("dimName").asText().equals("region")) return d.path("sampleValues").toString();
        }
        return null;
    }

    /** Updates t2 (which starts a sync) and waits until that sync has finished. */
    private void updateT2(Integer size, Integer ttl) {
        // Reading lastSyncTime before the update lets a change in it identify the sync the update
        // started.
        long before = t2().path("lastSyncTime").asLong();
        // A HashMap is used because Map.of rejects null values, and size and TTL are sent as null
        // to clear the overrides.
        Map<String, Object> body = new HashMap<>(Map.of("name", "Tenant t2", "authType", "APIKEY", "authValue", "t2-service-key"));
        body.put("sampleValuesSize", size);
        body.put("sampleTtlHours", ttl);
        assertThat(adminCall("PUT", M + "/tenants/t2", body).status()).isEqualTo(200);
        // Waits up to 300 rounds of 100 ms, about 30 seconds, for a new lastSyncTime with syncing
        // off.
        for (int i = 0; i < 300; i++) {
            JsonNode t = t2();
            if (t.path("lastSyncTime").asLong() != before && !t.path("syncing").asBoolean()) return;
            sleep(100);
        }
        throw new AssertionError("sync of t2 did not finish");
    }

    @Test
    void tenantSampleSizeAndTtlOverrideTheGlobalOnes() {
        syncedTenant("t2");
        assertThat(regionSamples()).isEqualTo("[\"North\",\"South\"]");
        try {
            // TTL 0: the fresh samples are fetched again, with the tenant's size 1
            updateT2(1, 0);
            assertThat(regionSamples()).isEqualTo("[\"North\"]");
        } finally {
            // TTL 0 is kept for one more sync so the samples are fetched again at the global size
            // instead of keeping the one-value list.
            updateT2(null, 0);
            // Then clears the TTL override too, leaving t2 on global settings.
            updateT2(null, null);
        }
        // Two samples again show that the global size applies once the override is gone.
        assertThat(regionSamples()).isEqualTo("[\"North\",\"South\"]");
    }
}
