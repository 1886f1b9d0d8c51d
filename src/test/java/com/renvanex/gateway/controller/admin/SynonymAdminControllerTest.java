/*
 * Exercises the tenant synonym admin endpoints end to end over HTTP. It covers batch inserts,
 * updates and deletes posted to one URL per target type, the listing, and the effect of saved
 * synonyms on the user search endpoints. It also drives the asynchronous generation job, polling
 * the current job until it leaves RUNNING, and checks the conflict, retry and precondition
 * answers. Tests that change the LLM configuration restore it with configureLlm in a finally
 * block, so later tests start with a working configuration.
 */
package com.renvanex.gateway.controller.admin;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.renvanex.gateway.GatewayTestSupport;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

/** Editing synonyms, and generating them with the LLM stand-in. */
class SynonymAdminControllerTest extends GatewayTestSupport {

    /**
     * Base path of the synonym admin API for tenant t1; every call adds the target type as the
     * targetType query parameter.
     */
    private static final String SYN = M + "/tenants/t1/synonyms";

    /**
     * Streams the JSON array from the GET into a list in the order the server returned it, which
     * the ordering assertion below relies on.
     */
    private List<JsonNode> rows(String type) {
        return StreamSupport.stream(adminCall("GET", SYN + "?targetType=" + type, null).json().spliterator(), false)
                .toList();
    }

    /**
     * Returns the id of the first row whose groupText matches exactly; orElseThrow fails the test
     * when no row matches, so a save that did not happen shows up here.
     */
    private long idOf(String type, String groupText) {
        return rows(type).stream().filter(r -> r.path("groupText").asText().equals(groupText))
                .findFirst().orElseThrow().path("id").asLong();
    }

    /**
     * Returns the raw body of a user-side call as tenant t1; the search endpoints answer with text
     * lines such as "- user_cnt | ...", which the assertions match.
     */
    private String search(String path) {
        return userCall("t1", "GET", path, null).body();
    }

    /**
     * Polls the current job every 100 ms, up to 300 times (about 30 s), and returns the first
     * snapshot whose status is not RUNNING.
     */
    private JsonNode awaitJob(String tenant, String type) {
        for (int i = 0; i < 300; i++) {
            JsonNode j = adminCall("GET", M + "/tenants/" + tenant + "/synonyms/jobs/current?targetType=" + type, null)
                    .json();
            if (!j.path("status").asText().equals("RUNNING")) return j;
            sleep(100);
        }
        throw new AssertionError("synonym job still running");
    }

    @Test
    void savedSynonymsAreListedManualFirstAndFoundBySearch() {
        syncedTenant("t1");
        // Inserts one MANUAL and one LLM_GENERATED row for the same metric in one batch, so
        // listing order and the overridden flag can both be checked.
        Resp ins = adminCall("POST", SYN + "?targetType=METRIC", Map.of("inserts", List.of(
                Map.of("targetName", "user_cnt", "groupText", "访客人头", "source", "MANUAL"),
                Map.of("targetName", "user_cnt", "groupText", "人数合计", "source", "LLM_GENERATED"))));
        assertThat(ins.json().path("insertedRows").asInt()).isEqualTo(2);
        List<JsonNode> mine = rows("METRIC").stream().filter(r -> r.path("targetName").asText().equals("user_cnt"))
                .toList();
        // startsWith on the extracted sources checks that, for this metric, the MANUAL row is
        // listed before the LLM_GENERATED one.
        assertThat(mine).extracting(r -> r.path("source").asText()).startsWith("MANUAL", "LLM_GENERATED");
        assertThat(mine.get(0).path("targetDisplayName").asText()).isEqualTo("用户数");
        // The test expects the LLM_GENERATED row to be flagged overridden while a MANUAL row
        // exists for the same metric.
        assertThat(mine.get(1).path("overridden").asBoolean()).isTrue();
        assertThat(search("/api/metrics/search?keyword=" + enc("访客人头"))).contains("- user_cnt | 用户数");

        long manual = idOf("METRIC", "访客人头");
        long llm = idOf("METRIC", "人数合计");
        // The update changes only groupText by id; the old text must then stop finding the metric
        // while the new text finds it.
        Resp upd = adminCall("POST", SYN + "?targetType=METRIC",
                Map.of("updates", List.of(Map.of("id", manual, "groupText", "顾客基数"))));
        assertThat(upd.json().path("updatedRows").asInt()).isEqualTo(1);
        assertThat(search("/api/metrics/search?keyword=" + enc("顾客基数"))).contains("- user_cnt | 用户数");
        assertThat(search("/api/metrics/search?keyword=" + enc("访客人头"))).startsWith("No metrics found");

        // Dimension synonyms are checked through the dimension search of a metric, here user_cnt.
        adminCall("POST", SYN + "?targetType=DIMENSION", Map.of("inserts",
                List.of(Map.of("targetName", "city", "groupText", "城池", "source", "MANUAL"))));
        assertThat(search("/api/metrics/user_cnt/dimensions?keyword=" + enc("城池"))).contains("- city(城市)");

        // Deletes take a plain list of ids; both metric rows go in one batch and the response
        // reports the count and success.
        Resp del = adminCall("POST", SYN + "?targetType=METRIC", Map.of("deletes", List.of(manual, llm)));
        assertThat(del.json().path("deletedRows").asInt()).isEqualTo(2);
        assertThat(del.json().path("success").asBoolean()).isTrue();
        adminCall("POST", SYN + "?targetType=DIMENSION", Map.of("deletes", List.of(idOf("DIMENSION", "城池"))));
        // Once the updated row is deleted, its text matches nothing and search returns the
        // no-result message.
        assertThat(search("/api/metrics/search?keyword=" + enc("顾客基数"))).startsWith("No metrics found");
    }

    @Test
    void badBatchesAreRejectedWithoutWriting() {
        syncedTenant("t1");
        int before = rows("METRIC").size();
        // Each case pairs a target type with a body that must be rejected: empty batch, blank
        // targetName, unknown metric, unknown source, id 0, updates that are not a list, and an
        // unknown target type.
        Object[][] cases = {
                {"METRIC", Map.of()},
                {"METRIC", Map.of("inserts", List.of(Map.of("targetName", " ", "groupText", "x", "source", "MANUAL")))},
                {"METRIC", Map.of("inserts", List.of(Map.of("targetName", "nosuch", "groupText", "x", "source", "MANUAL")))},
                {"METRIC", Map.of("inserts", List.of(Map.of("targetName", "gmv", "groupText", "x", "source", "AI")))},
                {"METRIC", Map.of("deletes", List.of(0))},
                {"METRIC", Map.of("updates", "x")},
                {"OTHER", Map.of("deletes", List.of(1))}};
        for (Object[] c : cases) {
            Resp r = adminCall("POST", SYN + "?targetType=" + c[0], c[1]);
            // The body's toString labels the assertion, so a failing case can be identified.
            assertThat(r.status()).as(c[1].toString()).isEqualTo(400);
            assertThat(r.json().path("error").asText()).isNotBlank();
        }
        // The unchanged row count shows that none of the rejected batches wrote anything.
        assertThat(rows("METRIC")).hasSize(before);
        assertThat(adminCall("GET", M + "/tenants/no-such-tenant/synonyms?targetType=METRIC", null).status())
                .isEqualTo(404);
        assertThat(adminCall("GET", SYN + "?targetType=OTHER", null).status()).isEqualTo(400);
    }

    @Test
    void generateRunsBatchesAndShowsGroupsWithoutSavingThem() {
        // Sets up the LLM configuration before generating; with t1's metrics the job is expected
        // to fit in one batch.
        configureLlm();
        syncedTenant("t1");
        int before = rows("METRIC").size();
        Resp gen = adminCall("POST", SYN + "/generate?targetType=METRIC", null);
        assertThat(gen.status()).isEqualTo(202);
        assertThat(gen.json().path("status").asText()).isEqualTo("RUNNING");
        assertThat(gen.json().path("totalBatches").asInt()).isEqualTo(1);

        JsonNode job = awaitJob("t1", "METRIC");
        // The polled job must be the one this call started, matched by jobId.
        assertThat(job.path("jobId").asText()).isEqualTo(gen.json().path("jobId").asText());
        assertThat(job.path("status").asText()).isEqualTo("SUCCESS");
        assertThat(job.path("batches").get(0).path("status").asText()).isEqualTo("SUCCESS");
        // Groups are read from the job itself; the unchanged row count below shows that generating
        // does not save them as synonyms.
        JsonNode groups = adminCall("GET", SYN + "/jobs/current/groups?targetType=METRIC", null).json();
        assertThat(groups.path("records").findValues("groupText")).extracting(JsonNode::asText)
                .contains("gmv,成交金额指标", "order_cnt,order cnt,订单数指标");
        assertThat(rows("METRIC")).hasSize(before);
    }

    @Test
    void runningJobGives409AndFailedBatchesCanBeRetried() throws Exception {
        syncedTenant("t1");
        // Accepted sockets are kept open so the LLM request hangs instead of failing quickly;
        // CopyOnWriteArrayList lets the acceptor thread add while the test thread reads.
        List<Socket> held = new CopyOnWriteArrayList<>();
        try (ServerSocket silent = new ServerSocket(0)) {
            // Accepts connections in a loop and never replies; accept throws once
            // try-with-resources closes the server socket, which ends the thread.
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) held.add(silent.accept());
                } catch (IOException closed) {
                    // server closed
                }
            });
            acceptor.start();
            // Points the LLM base URL at the silent local port with a 10 s request timeout, so the
            // job stays RUNNING long enough to test the conflict answers.
            adminCall("POST", M + "/llm-config", Map.of("baseUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/v1",
                    "apiKey", "sk-stub-0001", "model", "stub", "requestTimeoutSeconds", 10));
            Resp gen = adminCall("POST", SYN + "/generate?targetType=DIMENSION", null);
            assertThat(gen.status()).isEqualTo(202);
            // A second start while the first job runs gets 409 with the running job's id.
            Resp again = adminCall("POST", SYN + "/generate?targetType=DIMENSION", null);
            assertThat(again.status()).isEqualTo(409);
            assertThat(again.json().path("jobId").asText()).isEqualTo(gen.json().path("jobId").asText());
            // Retrying is refused with 409 while the job is still RUNNING.
            assertThat(adminCall("POST", SYN + "/jobs/current/retry-failed?targetType=DIMENSION", null).status())
                    .isEqualTo(409);
            // Waits up to 200 × 50 ms = 10 s for the job to connect, so there is a held socket to
            // close.
            for (int i = 0; held.isEmpty() && i < 200; i++) sleep(50);
        } finally {
            // Closing the held sockets ends the pending request with an error, and configureLlm
            // restores a working configuration for the retry.
            for (Socket s : held) s.close();
            configureLlm();
        }
        JsonNode failed = awaitJob("t1", "DIMENSION");
        assertThat(failed.path("status").asText()).isEqualTo("FAILED");
        assertThat(failed.path("batches").get(0).path("error").asText()).isNotBlank();

        Resp retry = adminCall("POST", SYN + "/jobs/current/retry-failed?targetType=DIMENSION", null);
        assertThat(retry.status()).isEqualTo(202);
        // Only batch index 0 failed, so the retry lists exactly [0].
        assertThat(retry.json().path("retryingBatches").toString()).isEqualTo("[0]");
        assertThat(awaitJob("t1", "DIMENSION").path("status").asText()).isEqualTo("SUCCESS");
        JsonNode groups = adminCall("GET", SYN + "/jobs/current/groups?targetType=DIMENSION", null).json();
        assertThat(groups.path("records").findValues("groupText")).extracting(JsonNode::asText)
                .contains("province,省份维度");
        // After a successful retry no failed batch remains, so another retry gets 409.
        assertThat(adminCall("POST", SYN + "/jobs/current/retry-failed?targetType=DIMENSION", null).status())
                .isEqualTo(409);
    }

    @Test
    void generateNeedsAKnownTenantATypeSyncedDataAndTheLlm() {
        // A fresh scratch tenant has no synced metrics or dimensions, so generation has nothing to
        // work on.
        configureDatabases();
        String own = scratchTenant("i12-gen-");
        String base = M + "/tenants/" + own + "/synonyms";
        try {
            assertThat(adminCall("POST", M + "/tenants/no-such-tenant/synonyms/generate?targetType=METRIC", null)
                    .status()).isEqualTo(404);
            assertThat(adminCall("POST", base + "/generate?targetType=OTHER", null).status()).isEqualTo(400);
            // Generating with no metrics is not an error: the answer is 200 with status
            // NO_METRICS, and the checks below show that no job was created.
            Resp noMetrics = adminCall("POST", base + "/generate?targetType=METRIC", null);
            assertThat(noMetrics.status()).isEqualTo(200);
            assertThat(noMetrics.json().path("status").asText()).isEqualTo("NO_METRICS");
            assertThat(adminCall("POST", base + "/generate?targetType=DIMENSION", null).json().path("status")
                    .asText()).isEqualTo("NO_DIMENSIONS");
            Resp current = adminCall("GET", base + "/jobs/current?targetType=METRIC", null);
            assertThat(current.status()).isEqualTo(200);
            // With no job, the current-job endpoint gives 200 with an empty body, while the groups
            // and retry endpoints give 404.
            assertThat(current.body()).isEmpty();
            assertThat(adminCall("GET", base + "/jobs/current/groups?targetType=METRIC", null).status()).isEqualTo(404);
            assertThat(adminCall("POST", base + "/jobs/current/retry-failed?targetType=METRIC", null).status())
                    .isEqualTo(404);

            // Removes the LLM configuration to check that generation is refused with 400; the
            // finally block restores it and deletes the scratch tenant.
            adminCall("DELETE", M + "/llm-config", null);
            Resp noLlm = adminCall("POST", base + "/generate?targetType=METRIC", null);
            assertThat(noLlm.status()).isEqualTo(400);
            assertThat(noLlm.json().path("message").asText()).startsWith("LLM is not configured");
        } finally {
            configureLlm();
            adminCall("DELETE", M + "/tenants/" + own, null);
        }
    }
}
