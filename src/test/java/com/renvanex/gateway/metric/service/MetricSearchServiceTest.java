/*
 * Checks that synonym rows posted for tenant t1 feed metric search. A MANUAL synonym finds gmv,
 * and an LLM_GENERATED one finds app_order_share. Once gmv has a MANUAL synonym, its own generated
 * synonym no longer finds it. The rows are removed afterwards by their groupText prefix.
 */
package com.renvanex.gateway.metric.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.renvanex.gateway.GatewayTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The search index behind metric search: synonym rows change what it finds. */
class MetricSearchServiceTest extends GatewayTestSupport {

    @BeforeEach
    void synced() {
        syncedTenant("t1");
    }

    private String search(String keyword) {
        // The keyword is URL-encoded and the raw markdown body is returned for substring checks.
        return userCall("t1", "GET", "/api/metrics/search?keyword=" + enc(keyword), null).body();
    }

    @Test
    void synonymsAreSearchableAndManualRowsOverrideGeneratedOnes() {
        // The unusual prefix keeps these words from matching existing metric text and lets cleanup
        // pick out only this test's rows.
        String tag = "zqi";
        Map<String, Object> body = Map.of("inserts", List.of(
                Map.of("targetName", "gmv", "groupText", tag + "manualword", "source", "MANUAL"),
                Map.of("targetName", "gmv", "groupText", tag + "generatedonly", "source", "LLM_GENERATED"),
                Map.of("targetName", "app_order_share", "groupText", tag + "sharealias", "source", "LLM_GENERATED")));
        assertThat(adminCall("POST", M + "/tenants/t1/synonyms?targetType=METRIC", body).status()).isEqualTo(200);
        try {
            assertThat(search(tag + "manualword")).contains("- gmv | 成交金额");
            assertThat(search(tag + "sharealias")).contains("- app_order_share | APP订单占比");
            assertThat(search(tag + "generatedonly")).doesNotContain("- gmv |");
        } finally {
            // Cleanup runs even when an assertion fails. It deletes by id every METRIC synonym
            // whose groupText starts with the prefix.
            List<Long> ids = new ArrayList<>();
            for (JsonNode row : adminCall("GET", M + "/tenants/t1/synonyms?targetType=METRIC", null).json()) {
                if (row.path("groupText").asText().startsWith(tag)) ids.add(row.path("id").asLong());
            }
            adminCall("POST", M + "/tenants/t1/synonyms?targetType=METRIC", Map.of("deletes", ids));
        }
        // After deletion the manual word no longer finds gmv, so removed rows drop out of search.
        assertThat(search(tag + "manualword")).doesNotContain("- gmv |");
    }
}
