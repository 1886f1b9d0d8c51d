/*
 * Tests tenant administration over HTTP: creating, updating, making default and deleting a tenant,
 * validation of create and update bodies, the credential test, and reading a synced tenant's
 * metrics and dimensions. After a delete, the CRUD test checks the database directly through
 * JdbcTemplate. Background syncs started by an update or by auto-sync are awaited through the
 * tenant's sync history, where for these fresh ids the finished row has status FAILED.
 */
package com.renvanex.gateway.controller.admin;

import static org.assertj.core.api.Assertions.assertThat;

import com.renvanex.gateway.GatewayTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** Tenant CRUD (delete clears resource_categories too), credential test, tenant content. */
class TenantAdminControllerTest extends GatewayTestSupport {

    /**
     * Direct database access, used to seed a resource_categories row and to count leftover rows
     * after the delete.
     */
    @Autowired
    JdbcTemplate jdbc;

    @Test
    void createUpdateMakeDefaultAndDeleteATenant() {
        // The nanoTime suffix keeps tenant ids unique across runs against the same database.
        String id = "crud-" + System.nanoTime();
        // categoryNames mixes an object carrying an id with a bare string; the echoed JSON shows
        // the bare string stored as an object with only a name.
        JsonNode t = adminCall("POST", M + "/tenants", Map.of("id", id, "name", "Crud", "authType", "APIKEY",
                "authValue", "k1", "categoryNames", List.of(Map.of("id", "1", "name", "交易"), "用户"),
                "refreshIntervalMs", 60000, "sampleValuesSize", 5)).json();
        assertThat(t.path("name").asText()).isEqualTo("Crud");
        assertThat(t.path("categoryNames").toString()).isEqualTo("[{\"id\":\"1\",\"name\":\"交易\"},{\"name\":\"用户\"}]");
        assertThat(t.path("refreshIntervalMs").asLong()).isEqualTo(60000);
        assertThat(t.path("sampleValuesSize").asInt()).isEqualTo(5);
        assertThat(t.path("metricCount").asInt()).isZero();

        // Creating the same id again is rejected with 400 and a message that names the id.
        Resp dup = adminCall("POST", M + "/tenants", Map.of("id", id, "name", "x", "authType", "APIKEY", "authValue", "k"));
        assertThat(dup.status()).isEqualTo(400);
        assertThat(dup.json().path("error").asText()).isEqualTo("Tenant already exists: " + id);
        assertThat(adminCall("POST", M + "/tenants", Map.of("id", id + "b", "name", "", "authType", "APIKEY",
                "authValue", "k")).status()).isEqualTo(400);
        // 59999 is one millisecond below the 60000 minimum, so this tests the exact boundary.
        Resp fast = adminCall("POST", M + "/tenants", Map.of("id", id + "b", "name", "x", "authType", "APIKEY",
                "authValue", "k", "refreshIntervalMs", 59999));
        assertThat(fast.json().path("error").asText()).isEqualTo("refreshIntervalMs must be >= 60000 (1 minute)");

        // The update body omits categoryNames and refreshIntervalMs: the two categories are kept,
        // while refreshIntervalMs comes back null.
        JsonNode u = adminCall("PUT", M + "/tenants/" + id, Map.of("name", "Crud 2", "authType", "APIKEY", "authValue", "k2")).json();
        assertThat(u.path("name").asText()).isEqualTo("Crud 2");
        assertThat(u.path("categoryNames").size()).isEqualTo(2);
        assertThat(u.path("refreshIntervalMs").isNull()).isTrue();
        // Waits for the TENANT_UPDATE sync started by the update to reach its finished row before
        // going on.
        awaitFinishedRow(id, "TENANT_UPDATE");
        assertThat(adminCall("PUT", M + "/tenants/" + id + "x", Map.of("name", "x", "authType", "APIKEY",
                "authValue", "k")).status()).isEqualTo(404);

        // Remembers the current default tenant, or null if there is none, so it can be restored at
        // the end.
        String oldDefault = null;
        for (JsonNode r : adminCall("GET", M + "/tenants", null).json()) {
            if (r.path("defaultTenant").asBoolean()) oldDefault = r.path("id").asText();
        }
        assertThat(adminCall("PUT", M + "/tenants/" + id + "/default", null).json().path("success").asBoolean()).isTrue();
        for (JsonNode r : adminCall("GET", M + "/tenants", null).json()) {
            // After the switch only the new tenant is default; every other listed tenant is not.
            assertThat(r.path("defaultTenant").asBoolean()).as(r.path("id").asText()).isEqualTo(r.path("id").asText().equals(id));
        }
        // Making an unknown tenant default answers 400, while updating an unknown tenant answers
        // 404.
        assertThat(adminCall("PUT", M + "/tenants/" + id + "x/default", null).status()).isEqualTo(400);

        // Seeds a category row for the tenant so the delete can be shown to clear
        // resource_categories too.
        jdbc.update("INSERT INTO resource_categories (tenant_id, category_type, category_id, name, synced_at) "
                + "VALUES (?, 'CATEGORY_METRIC', '1', 'old', 0)", id);
        assertThat(adminCall("DELETE", M + "/tenants/" + id, null).body()).isEqualTo("{\"success\":true}");
        // No row for the id may remain in any of the three tables; tenants is keyed by id, the
        // other two by tenant_id.
        for (String table : List.of("tenants", "resource_categories", "sync_history")) {
            String column = table.equals("tenants") ? "id" : "tenant_id";
            assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE " + column + " = ?", Integer.class, id))
                    .as(table).isZero();
        }
        assertThat(adminCall("DELETE", M + "/tenants/" + id, null).status()).isEqualTo(404);
        // Restores the earlier default tenant if one existed.
        if (oldDefault != null) adminCall("PUT", M + "/tenants/" + oldDefault + "/default", null);
    }

    @Test
    void autoSyncOnCreateStartsASync() {
        String id = "auto-" + System.nanoTime();
        // autoSyncOnCreate starts a background sync that is recorded with trigger AUTO_ON_CREATE.
        adminCall("POST", M + "/tenants", Map.of("id", id, "name", "Auto", "authType", "APIKEY", "authValue", "k",
                "autoSyncOnCreate", true));
        awaitFinishedRow(id, "AUTO_ON_CREATE");
        adminCall("DELETE", M + "/tenants/" + id, null);
    }

    @Test
    void credentialTestGivesTheCategoryTreeOrTheCanError() {
        // Valid t1 credentials return the category tree; each child carries its parent's id as
        // parentId.
        JsonNode ok = adminCall("POST", M + "/tenants/test", Map.of("tenantId", "t1", "authType", "APIKEY",
                "authValue", "t1-service-key")).json();
        assertThat(ok.path("success").asBoolean()).isTrue();
        JsonNode root = ok.path("categories").get(0);
        assertThat(root.path("name").asText()).isEqualTo("交易");
        assertThat(root.at("/children/0/name").asText()).isEqualTo("订单");
        assertThat(root.at("/children/0/parentId").asText()).isEqualTo("1");

        Resp bad = adminCall("POST", M + "/tenants/test", Map.of("tenantId", "t1", "authType", "APIKEY", "authValue", "wrong"));
        assertThat(bad.status()).isEqualTo(400);
        assertThat(bad.json().path("success").asBoolean()).isFalse();
        assertThat(bad.json().path("message").asText()).isEqualTo("authentication failed");
        // A blank authValue counts as missing and gets the required-fields message.
        Resp blank = adminCall("POST", M + "/tenants/test", Map.of("tenantId", "t1", "authType", "APIKEY", "authValue", ""));
        assertThat(blank.status()).isEqualTo(400);
        assertThat(blank.json().path("message").asText()).isEqualTo("tenantId, authType, authValue are required");
    }

    @Test
    void tenantMetricsAndDimensionsComeFromTheSyncedData() {
        syncedTenant("t1");
        // A tenant's metrics are listed with their code, display name and the names of their
        // dimensions.
        JsonNode gmv = byName(adminCall("GET", M + "/tenants/t1/metrics", null).json(), "metricName", "gmv");
        assertThat(gmv.path("metricCode").asText()).isEqualTo("gmv_d");
        assertThat(gmv.path("displayName").asText()).isEqualTo("成交金额");
        assertThat(gmv.path("dimensions").findValuesAsText("dimName")).contains("province", "channel", "order_date");
        JsonNode province = byName(adminCall("GET", M + "/tenants/t1/dimensions", null).json(), "dimName", "province");
        assertThat(province.path("displayName").asText()).isEqualTo("省份");
        assertThat(province.path("dataType").asText()).isEqualTo("VARCHAR");
        assertThat(province.path("sampleValues").toString()).contains("\"Jiangsu\"");
        assertThat(adminCall("GET", M + "/tenants/no-such-tenant/dimensions", null).status()).isEqualTo(404);
    }

    /**
     * Returns the first element whose given field equals name; otherwise fails with the whole list
     * in the message.
     */
    private static JsonNode byName(JsonNode list, String field, String name) {
        for (JsonNode n : list) {
            if (n.path(field).asText().equals(name)) return n;
        }
        throw new AssertionError(name + " not in " + list);
    }

    /** Waits for the background sync of the given trigger to finish (the stand-in does not know the tenant: FAILED). */
    private void awaitFinishedRow(String id, String trigger) {
        // Polls the sync history up to 100 times at 100 ms intervals (about 10 s) for a FAILED row
        // with the given trigger.
        for (int i = 0; i < 100; i++) {
            for (JsonNode r : adminCall("GET", M + "/tenants/" + id + "/sync-history", null).json()) {
                if (r.path("trigger").asText().equals(trigger) && r.path("status").asText().equals("FAILED")) return;
            }
            sleep(100);
        }
        throw new AssertionError("no finished " + trigger + " sync for " + id);
    }
}
