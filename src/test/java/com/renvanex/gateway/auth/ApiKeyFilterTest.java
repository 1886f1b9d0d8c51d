/*
 * Checks how the gateway's request filter guards its three path families: the management pages,
 * /api/mgmt endpoints and the open /api endpoints. Each test sends requests with different mixes
 * of admin session, X-API-Key, apikey query parameter, X-User-Id and X-Tenant-Id, and asserts the
 * exact status and error text. Management and open-path errors come back as plain text, while
 * /api/mgmt errors use the JSON envelope with success false. The last test sends a CAN platform
 * key to write a metric, checks the owner reported back and the usage row, and then removes the
 * metric.
 */
package com.renvanex.gateway.auth;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.renvanex.gateway.GatewayTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The three guard families of ApiKeyFilter, and CAN platform keys from the semantic database. */
class ApiKeyFilterTest extends GatewayTestSupport {

    /**
     * Creates a new gateway key for tenant t1 on every call. The nanoTime suffix avoids the
     * duplicate-name rejection.
     */
    private String key(boolean manage) {
        return gatewayKey("filter-" + System.nanoTime(), manage);
    }

    @Test
    void adminPathsNeedTheSessionOrAManageKey() {
        syncedTenant("t1");
        // Without a session or key the body is plain text, not a JSON envelope.
        assertThat(call(newClient(), "GET", M + "/tenants", null)).isEqualTo(
                new Resp(401, "Unauthorized - admin session expired or missing."));
        assertThat(call(newClient(), "GET", M + "/tenants", null, "X-API-Key", "gw_unknown")).isEqualTo(
                new Resp(401, "Unauthorized - API key not recognized."));
        assertThat(call(newClient(), "GET", M + "/tenants", null, "X-API-Key", key(false))).isEqualTo(
                new Resp(403, "Forbidden - API key lacks management permission."));
        // The apikey query parameter is accepted just like the X-API-Key header.
        assertThat(call(newClient(), "GET", M + "/tenants?apikey=" + key(true), null).status()).isEqualTo(200);
        // only the management page itself is public, not a path that ends in its file name
        assertThat(call(newClient(), "GET", M + "/tenants/mgmt-676f8cbb0cfc.html", null).status()).isEqualTo(401);
    }

    @Test
    void mgmtPathsNeedAnActiveManageKeyAndAnExistingTenant() {
        syncedTenant("t1");
        String manage = key(true);
        String path = "/api/mgmt/catalog/counts";
        // X-User-Id on an /api/mgmt path is refused with 403 before any key is checked, even with
        // a valid tenant.
        assertThat(mgmtError(call(newClient(), "GET", path, null, "X-User-Id", "u1", "X-Tenant-Id", "t1")))
                .isEqualTo("403 this endpoint requires X-API-Key authentication");
        assertThat(mgmtError(call(newClient(), "GET", path, null, "X-Tenant-Id", "t1")))
                .isEqualTo("401 API key required.");
        assertThat(mgmtError(call(newClient(), "GET", path, null, "X-API-Key", "gw_unknown", "X-Tenant-Id", "t1")))
                .isEqualTo("401 Invalid or inactive API key.");
        assertThat(mgmtError(call(newClient(), "GET", path, null, "X-API-Key", key(false), "X-Tenant-Id", "t1")))
                .isEqualTo("403 admin scope required");
        // A valid manage key without X-Tenant-Id gives 400. With an unknown tenant it gives 404,
        // as on the next request.
        assertThat(mgmtError(call(newClient(), "GET", path, null, "X-API-Key", manage)))
                .isEqualTo("400 X-Tenant-Id header is required");
        assertThat(mgmtError(call(newClient(), "GET", path, null, "X-API-Key", manage, "X-Tenant-Id", "nope")))
                .isEqualTo("404 tenant not found: nope");
    }

    /**
     * Asserts the envelope reports failure and joins status and message. For example, status 404
     * with message "tenant not found: nope" becomes "404 tenant not found: nope".
     */
    private static String mgmtError(Resp r) {
        assertThat(r.json().path("success").asBoolean()).isFalse();
        return r.status() + " " + r.json().path("message").asText();
    }

    @Test
    void openPathsNeedAUserOfAKnownTenantOrAKey() {
        syncedTenant("t1");
        String path = "/api/cache/status";
        // Open-path errors are plain text of the form "ERROR: " + message, the same shape
        // GatewayException.toPlainBody produces.
        assertThat(call(newClient(), "GET", path, null)).isEqualTo(new Resp(401,
                "ERROR: API key required. Pass via X-API-Key header or apikey query parameter."));
        assertThat(call(newClient(), "GET", path, null, "X-User-Id", "u1")).isEqualTo(
                new Resp(401, "ERROR: Missing X-Tenant-Id when X-User-Id is provided."));
        assertThat(call(newClient(), "GET", path, null, "X-User-Id", "u1", "X-Tenant-Id", "nope")).isEqualTo(
                new Resp(401, "ERROR: Unknown tenant: nope"));
        // neither a gateway key nor a live CAN platform key (can-pk-bob-0002 is deleted in the semantic DB)
        assertThat(call(newClient(), "GET", path, null, "X-API-Key", "can-pk-bob-0002")).isEqualTo(
                new Resp(401, "ERROR: Invalid or inactive API key."));
        // An admin session plus X-Admin-Tenant-Id is accepted on an open path without any key.
        assertThat(call(admin(), "GET", path, null, "X-Admin-Tenant-Id", "t1").status()).isEqualTo(200);
    }

    @Test
    void canPlatformKeyIsForwardedAsApikeyAndCountedUnderItsOwner() {
        syncedTenant("t1");
        // The nanoTime suffix gives a metric name no other run has used.
        String metric = "filter_pk_" + System.nanoTime();
        // The body is a one-element list of metric definitions. The platform key goes in
        // X-API-Key, and the owner field of the first returned element is checked next.
        Resp created = call(newClient(), "POST", "/api/resource/metric/create", List.of(Map.of("metric_name", metric,
                "metric_display_name", "平台key探针", "type", "ATOMIC", "metric_category_id", "1", "caliber",
                Map.of("datasetName", "orders", "expr", "SUM(amount)", "metricTime", "order_date"))),
                "X-API-Key", "can-pk-alice-0001");
        // the CAN stand-in makes the user of the APIKEY it was sent the owner (the tenant's own key gives "system")
        assertThat(created.json().path("data").path(0).path("owner").asText()).isEqualTo("u1");

        JsonNode row = null;
        // Keeps the last usage row for t1 whose auth type is APIKEY and whose masked value is the
        // key's first 12 characters followed by "...".
        for (JsonNode r : adminCall("GET", M + "/can-key-usage", null).json()) {
            if (r.path("authType").asText().equals("APIKEY") && r.path("tenantId").asText().equals("t1")
                    && r.path("authValue").asText().equals("can-pk-alice...")) row = r;
        }
        assertThat(row.path("name").asText()).isEqualTo("Alice");

        // Tries the delete up to 30 times, one second apart, and stops at the first 200.
        for (int i = 0; i < 30; i++) { // the metric can be deleted once the refresh after the write has run
            Resp del = call(newClient(), "POST", "/api/resource/metric/delete", List.of(Map.of("metric_name", metric)),
                    "X-API-Key", "can-pk-alice-0001");
            if (del.status() == 200) break;
            sleep(1000);
        }
    }
}
