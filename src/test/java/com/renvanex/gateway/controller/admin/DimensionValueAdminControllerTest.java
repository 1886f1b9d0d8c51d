/*
 * Covers the dimension value cache refresh and status endpoints for tenant t1. A forced refresh of
 * named dims loads channel's values, marks order_no as NOT_RESOLVABLE and reports the unknown dim
 * under failed. A refresh of all then lists order_no as skipped. The status entries keep the
 * cardinality hint, a future TTL and the FAILED state of the unknown dim.
 */
package com.renvanex.gateway.controller.admin;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.renvanex.gateway.GatewayTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Refresh and status of the dimension value cache. */
class DimensionValueAdminControllerTest extends GatewayTestSupport {

    /**
     * Returns the row whose dim matches, failing with the whole array in the message when none
     * does.
     */
    private static JsonNode row(JsonNode rows, String dim) {
        for (JsonNode n : rows) if (n.path("dim").asText().equals(dim)) return n;
        throw new AssertionError(dim + " not in " + rows);
    }

    @Test
    void refreshLoadsValuesMarksHighCardinalityAndReportsStatus() {
        syncedTenant("t1");
        JsonNode d = adminCall("POST", M + "/dim-values/refresh", Map.of("tenantId", "t1",
                "dims", List.of("channel", "order_no", "i11_missing_dim"), "force", true)).json().path("data");
        assertThat(row(d.path("refreshed"), "channel").path("valueCount").asInt()).isEqualTo(3);
        assertThat(row(d.path("refreshed"), "order_no").path("status").asText()).isEqualTo("NOT_RESOLVABLE");
        assertThat(row(d.path("failed"), "i11_missing_dim").path("error").asText())
                .isEqualTo("dimension not found: i11_missing_dim");

        // On this second refresh, of all dims, channel reloads as LOADED while order_no appears
        // under skipped.
        JsonNode all = adminCall("POST", M + "/dim-values/refresh", Map.of("tenantId", "t1", "dims", List.of("all")))
                .json().path("data");
        assertThat(row(all.path("refreshed"), "channel").path("status").asText()).isEqualTo("LOADED");
        assertThat(all.path("skipped").toString()).contains("\"order_no\"");

        JsonNode entries = adminCall("GET", M + "/dim-values/status?tenantId=t1", null).json().path("data").path("entries");
        // order_no keeps an over-10000 cardinality hint, and channel's TTL lies after the current
        // time.
        assertThat(row(entries, "order_no").path("cardinalityHint").asText()).isEqualTo("over-10000");
        assertThat(row(entries, "channel").path("ttlExpiresAt").asLong()).isGreaterThan(System.currentTimeMillis());
        assertThat(row(entries, "i11_missing_dim").path("status").asText()).isEqualTo("FAILED");
    }

    @Test
    void refreshAndStatusRejectMissingOrUnknownInput() {
        // A blank tenantId is refused with a message, an empty dims list returns success false,
        // and an unknown tenant on status returns a not-found message.
        assertThat(adminCall("POST", M + "/dim-values/refresh", Map.of("tenantId", "", "dims", List.of("a")))
                .json().path("message").asText()).isEqualTo("tenantId 参数必填");
        assertThat(adminCall("POST", M + "/dim-values/refresh", Map.of("tenantId", "t1", "dims", List.of()))
                .json().path("success").asBoolean()).isFalse();
        assertThat(adminCall("GET", M + "/dim-values/status?tenantId=i11-none", null).json().path("message").asText())
                .isEqualTo("Tenant 'i11-none' not found");
    }
}
