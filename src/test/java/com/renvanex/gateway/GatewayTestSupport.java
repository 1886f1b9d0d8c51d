/*
 * Shared base for the gateway's integration tests, run against one Spring Boot server on a random
 * port whose H2 file database lives under ./data. At class load it deletes ./config and ./data.
 * Before the context is built, it starts the two Python stub servers on free ports and registers
 * the CAN base URLs that point at them. Once the server is up, each HTTP helper sends real
 * requests to 127.0.0.1. Setup steps such as admin login, database config and tenant sync go
 * through the same HTTP endpoints a user would call. Static flags, guarded by a lock on the class,
 * make each of these run once per JVM, so many test classes can share one server.
 */
package com.renvanex.gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Base of the job tests: one running gateway (H2 file database under target/test-work) per test JVM, the
 * CAN and LLM stand-ins of stubs/ on free ports, and an HTTP client that goes through the filter.
 * The semantic, CIP and tenant databases are those loaded by stubs/setup-db.sh. The client's X-Forwarded-For
 * headers count as a loopback proxy's (server.forward-headers-strategy=native).
 */
@SpringBootTest(classes = CanGatewayApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.datasource.url=jdbc:h2:file:./data/can-gateway;AUTO_SERVER=TRUE",
                "spring.datasource.username=sa", "spring.datasource.password=",
                "gateway.admin.password=" + GatewayTestSupport.ADMIN_PASSWORD, "gateway.admin.secret=test-secret",
                "server.forward-headers-strategy=native"})
public abstract class GatewayTestSupport {

    // Management path prefix. Every admin endpoint the tests call (login, session, tenants,
    // api-keys, db-config and so on) is built from it.
    protected static final String M = "/mgmt-676f8cbb0cfc";
    protected static final String ADMIN_USER = "@exampleco";
    protected static final String ADMIN_PASSWORD = "test-admin-pw";
    protected static final ObjectMapper JSON = new ObjectMapper();
    // Taken from the project.basedir system property, or else the current directory, and made
    // absolute. Stub scripts and their data file are resolved against it, because the tests run in
    // a different working directory.
    protected static final Path BASEDIR = Path.of(System.getProperty("project.basedir", ".")).toAbsolutePath();

    // Chosen by startStandIns before the context exists. The registered URL lambdas and llmPort()
    // read them later.
    private static int canPort;
    private static int llmPort;
    // Set before the stubs are started, so a failed start is never tried again in the same JVM.
    private static boolean started;
    // Cached logged-in client shared by every test in the JVM. It is read and written only inside
    // the class lock in admin().
    private static HttpClient adminClient;
    private static boolean dbConfigured;
    // Tenant ids already created and synced in this JVM. A plain HashSet is enough because
    // syncedTenant touches it only while holding the class lock.
    private static final java.util.Set<String> syncedTenants = new java.util.HashSet<>();

    @LocalServerPort
    protected int port;

    // Spring calls this before it builds the context, so the stubs must already be listening and
    // their ports known before the CAN URLs are registered.
    @DynamicPropertySource
    static void gatewayProperties(DynamicPropertyRegistry r) {
        // Idempotent, so each test class that registers properties reuses the stubs that are
        // already running.
        startStandIns();
        r.add("can.api.base-url", () -> "http://127.0.0.1:" + canPort + "/anymetrics");
        r.add("can.query.base-url", () -> "http://127.0.0.1:" + canPort + "/semantic");
    }

    static {
        // Runs when the class loads, before any Spring context opens the H2 file. Each run
        // therefore starts with no database and no saved config. IOException is rethrown unchecked
        // because a static block cannot throw checked exceptions.
        try {
            // the working directory (target/test-work) starts empty: no database, no config/*.json
            deleteTree(Path.of("config"));
            deleteTree(Path.of("data"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // synchronized together with the started flag makes the stubs start at most once per JVM, even
    // if several test classes reach here.
    private static synchronized void startStandIns() {
        if (started) return;
        started = true;
        try {
            canPort = freePort();
            llmPort = freePort();
            // The CAN stub gets its data file as an absolute path under BASEDIR. The LLM stub
            // takes only its port.
            start("stubs/can_stub.py", "--port", String.valueOf(canPort), "--data",
                    BASEDIR.resolve("stubs/can-data.json").toString());
            start("stubs/llm_stub.py", "--port", String.valueOf(llmPort));
            // Blocks until both stubs accept connections, allowing up to 15 seconds each, so the
            // gateway never starts against a port that is not yet open.
            awaitPort(canPort);
            awaitPort(llmPort);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Runs python3 on the script resolved against BASEDIR, followed by the given arguments. stdout
    // and stderr are merged into a log named after the script file in the working directory, for
    // example can_stub.py.log. A shutdown hook destroys the process when the JVM exits.
    private static void start(String script, String... args) throws IOException {
        // Two extra slots, for the interpreter and the script path, come before the copied
        // arguments.
        String[] cmd = new String[args.length + 2];
        cmd[0] = "python3";
        cmd[1] = BASEDIR.resolve(script).toString();
        System.arraycopy(args, 0, cmd, 2, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(Path.of(Path.of(script).getFileName() + ".log").toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
    }

    // Binding port 0 lets the OS pick a free port. The socket is closed on return so the stub can
    // bind that port itself.
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    // Tries to connect every 100 ms until the 15000 ms deadline. The first connection that
    // succeeds returns; if none does, it throws.
    private static void awaitPort(int p) {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            try (Socket s = new Socket("127.0.0.1", p)) {
                return;
            } catch (IOException e) {
                sleep(100);
            }
        }
        throw new IllegalStateException("stand-in did not start on port " + p);
    }

    // Sorting in reverse order visits children before their parent directory, so each directory is
    // empty by the time it is deleted. A missing directory is a no-op.
    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    // Restores the interrupt flag instead of throwing, so callers in retry loops simply carry on.
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    protected static int llmPort() {
        return llmPort;
    }

    // ---------------------------------------------------------------- HTTP

    /** Status and body of one answer. */
    public record Resp(int status, String body) {
        /**
         * Parses the body as JSON. A parse failure is rethrown with the raw body as its message,
         * which shows a plain-text error body in the test output.
         */
        public JsonNode json() {
            try {
                return JSON.readTree(body);
            } catch (IOException e) {
                throw new UncheckedIOException(body, e);
            }
        }

        /** The "data" node of a 200 answer. */
        public JsonNode data() {
            // Throws an AssertionError that carries the whole Resp when the status is not 200, so
            // the test report shows both status and body.
            if (status != 200) throw new AssertionError(this);
            return json().path("data");
        }
    }

    // Each client has its own CookieManager, so a session cookie stays with the client that logged
    // in. A new client carries no session.
    protected static HttpClient newClient() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    /** A client holding an admin session. */
    protected HttpClient admin() {
        // Logs in at most once per JVM. The lock stops two tests from racing to create a second
        // session, and a failed login leaves adminClient null so the next call tries again.
        synchronized (GatewayTestSupport.class) {
            if (adminClient == null) {
                HttpClient c = newClient();
                Resp r = call(c, "POST", M + "/login", Map.of("username", ADMIN_USER, "password", ADMIN_PASSWORD));
                if (r.status() != 200) throw new IllegalStateException("login failed: " + r);
                adminClient = c;
            }
            return adminClient;
        }
    }

    /** One request; headers as name, value pairs; a non-String body is sent as JSON. */
    protected Resp call(HttpClient client, String method, String path, Object body, String... headers) {
        try {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                    .timeout(Duration.ofSeconds(120));
            for (int i = 0; i + 1 < headers.length; i += 2) b.header(headers[i], headers[i + 1]);
            if (body == null) {
                b.method(method, HttpRequest.BodyPublishers.noBody());
            } else {
                String text = body instanceof String s ? s : JSON.writeValueAsString(body);
                b.header("Content-Type", "application/json")
                        .method(method, HttpRequest.BodyPublishers.ofString(text, StandardCharsets.UTF_8));
            }
            HttpResponse<String> r = client.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            return new Resp(r.statusCode(), r.body());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the exception, so the interruption is
            // not lost.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    protected Resp adminCall(String method, String path, Object body) {
        return call(admin(), method, path, body);
    }

    /** An open-API call as user u1 of the given tenant (UID). */
    protected Resp userCall(String tenantId, String method, String path, Object body) {
        // Sends with a fresh client and no cookies, so the identity comes only from the X-User-Id
        // and X-Tenant-Id headers.
        return call(newClient(), method, path, body, "X-User-Id", "u1", "X-Tenant-Id", tenantId);
    }

    /** A new gateway key of tenant t1 (POST M/api-keys), with or without the manage right. */
    protected String gatewayKey(String name, boolean canManageKeys) {
        // The raw key is read from the top-level "key" field of the response, not from a "data"
        // envelope.
        return adminCall("POST", M + "/api-keys", Map.of("name", name, "tenantId", "t1", "canManageKeys", canManageKeys))
                .json().path("key").asText();
    }

    /** A new tenant with a unique id (prefix + nanoTime) that the CAN stand-in does not know; the caller deletes it. */
    protected String scratchTenant(String prefix) {
        // The nanoTime suffix keeps ids unique across repeated calls and runs against the same
        // database.
        String id = prefix + System.nanoTime();
        adminCall("POST", M + "/tenants", Map.of("id", id, "name", id, "authType", "APIKEY", "authValue", "x"));
        return id;
    }

    /** Creates an attribution row of tenant t1 (POST M/attribution/{kind}) and returns its id. */
    protected String createdAttribution(String kind, Map<String, Object> body) {
        // Copies the map because a Map.of argument is immutable. put then forces tenantId to t1
        // even if the caller passed another tenant.
        Map<String, Object> b = new HashMap<>(body);
        b.put("tenantId", "t1");
        // data() asserts status 200, and the new row's id is the text of the data node.
        return adminCall("POST", M + "/attribution/" + kind, b).data().asText();
    }

    protected static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- set-up as a user would do it

    /** Saves the semantic/CIP database config of the stand-ins (stubs/setup-db.sh made them). */
    protected void configureDatabases() {
        // Runs once per JVM. dbConfigured is set only after a 200, so a failed attempt is tried
        // again on the next call.
        synchronized (GatewayTestSupport.class) {
            if (dbConfigured) return;
            Resp r = adminCall("POST", M + "/db-config", Map.of("host", "127.0.0.1", "port", 5432,
                    "username", "postgres", "password", "postgres", "dbType", "PostgreSQL",
                    "semanticDatabase", "can_semantic", "cipDatabase", "can_cip"));
            if (r.status() != 200) throw new IllegalStateException("db-config: " + r);
            dbConfigured = true;
        }
    }

    /** Points the gateway at the LLM stand-in. */
    protected void configureLlm() {
        // Not guarded by a flag, so every call posts the config again.
        Resp r = adminCall("POST", M + "/llm-config", Map.of("baseUrl", "http://127.0.0.1:" + llmPort + "/v1",
                "apiKey", "sk-stub-0001", "model", "stub"));
        if (r.status() != 200) throw new IllegalStateException("llm-config: " + r);
    }

    /** Tenant t1 or t2 of the stand-in, created (with its CIP sync) and synced once per test run. */
    protected void syncedTenant(String tenantId) {
        // The database config is saved before the tenant is created and synced. The tenant is
        // created only if no "id" field anywhere in the tenant list equals tenantId. findValues
        // searches nested objects too.
        synchronized (GatewayTestSupport.class) {
            if (syncedTenants.contains(tenantId)) return;
            configureDatabases();
            if (adminCall("GET", M + "/tenants", null).json().findValues("id").stream()
                    .noneMatch(n -> n.asText().equals(tenantId))) {
                Resp c = adminCall("POST", M + "/tenants", Map.of("id", tenantId, "name", "Tenant " + tenantId,
                        "authType", "APIKEY", "authValue", tenantId + "-service-key"));
                if (c.status() != 200) throw new IllegalStateException("create tenant: " + c);
            }
            // Success is judged by the JSON success flag, not the HTTP status.
            Resp s = adminCall("POST", M + "/tenants/" + tenantId + "/sync", null);
            if (!s.json().path("success").asBoolean()) throw new IllegalStateException("sync: " + s);
            // Recorded only after a successful sync, so a failure is retried by the next caller.
            syncedTenants.add(tenantId);
        }
    }
}
