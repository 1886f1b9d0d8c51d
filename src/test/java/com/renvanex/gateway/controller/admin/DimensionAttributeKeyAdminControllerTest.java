/*
 * Checks the per-tenant dimension attribute keys. The GET lists available keys per group and a
 * fixed BASE baseline, and a PUT merges the chosen index keys with that baseline. After the PUT,
 * the gmv dimension search finds a match through the selected key and prints the chosen display
 * key. The finally block empties both selections so other tests see only the baseline.
 */
package com.renvanex.gateway.controller.admin;

import static org.assertj.core.api.Assertions.assertThat;

import com.renvanex.gateway.GatewayTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Dimension attribute keys: baseline, saved selection, dimension text. */
class DimensionAttributeKeyAdminControllerTest extends GatewayTestSupport {

    private static final String KEYS = M + "/tenants/t1/dimension-attribute-keys";
    /**
     * The keyword is URL-encoded because it is non-ASCII text.
     */
    private static final String GMV_DIMS = "/api/metrics/gmv/dimensions?keyword=" + enc("地域");

    @Test
    void selectedKeysAreSavedMergedWithTheBaselineAndUsedForDimensions() {
        syncedTenant("t1");
        JsonNode get = adminCall("GET", KEYS, null).json();
        assertThat(get.at("/available/BUSINESS").toString()).contains("\"domain\"");
        assertThat(get.path("baselineKeys").toString()).isEqualTo("{\"BASE\":[\"dimName\",\"dimDisplayName\"]}");
        // Before any selection the keyword matches no dimension, so the later match comes from the
        // selected BUSINESS.domain key.
        assertThat(userCall("t1", "GET", GMV_DIMS, null).body()).contains("0 dimension(s)");
        try {
            JsonNode put = adminCall("PUT", KEYS, Map.of("index", Map.of("BUSINESS", List.of("domain")),
                    "display", Map.of("TECHNOLOGY", List.of("sourceColumn")))).json();
            assertThat(put.at("/selected/index").toString())
                    .isEqualTo("{\"BASE\":[\"dimName\",\"dimDisplayName\"],\"BUSINESS\":[\"domain\"]}");
            assertThat(userCall("t1", "GET", GMV_DIMS, null).body()).contains("1 dimension(s):\n- province(省份): ")
                    .contains("  · TECHNOLOGY.sourceColumn: province");
            // A display value sent as an array instead of an object is refused with this error
            // text.
            assertThat(adminCall("PUT", KEYS, Map.of("display", List.of("x"))).json().path("error").asText())
                    .isEqualTo("`display` must be a JSON object");
        } finally {
            adminCall("PUT", KEYS, Map.of("index", Map.of(), "display", Map.of()));
        }
    }
}
