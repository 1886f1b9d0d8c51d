/*
 * Runs against the shared H2 test server. It checks the Flyway version and every table from
 * StartupTest.TABLES, then admin login and the failed-login lockout. Each lockout test uses its
 * own X-Forwarded-For address, so its counts do not mix with other tests. The last test calls the
 * injected controller directly with mock requests. There the remote address is not loopback, and a
 * client-supplied X-Forwarded-For that changes on every attempt must not reset the count.
 */
package com.renvanex.gateway.controller.admin;

import static org.assertj.core.api.Assertions.assertThat;

import com.renvanex.gateway.GatewayTestSupport;
import com.renvanex.gateway.config.StartupTest;

import java.net.http.HttpClient;
import java.util.Map;

import org.flywaydb.core.Flyway;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

/** Start on H2 (Flyway V1 + V4) and admin login. */
class AdminSessionTest extends GatewayTestSupport {

    @Autowired
    Flyway flyway;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    AdminSessionController sessions;

    @Test
    void h2DatabaseIsMigratedToVersion4WithEveryTable() {
        assertThat(flyway.info().current().getVersion().getVersion()).isEqualTo("4");
        for (String t : StartupTest.TABLES) {
            assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM " + t, Integer.class)).as(t).isNotNull();
        }
    }

    @Test
    void loginOpensASessionAndAWrongPasswordCountsDown() {
        HttpClient c = newClient();
        // Uses one client for login and the session check, so the session cookie from login is
        // sent on the check.
        Resp ok = call(c, "POST", M + "/login", Map.of("username", ADMIN_USER, "password", ADMIN_PASSWORD));
        assertThat(ok.status()).isEqualTo(200);
        assertThat(ok.json().path("data").path("username").asText()).isEqualTo(ADMIN_USER);
        assertThat(call(c, "GET", M + "/session", null).json().path("authenticated").asBoolean()).isTrue();

        // A fresh client from a separate forwarded address: one failure leaves 4 attempts, so five
        // are allowed in all.
        Resp bad = call(newClient(), "POST", M + "/login", Map.of("username", ADMIN_USER, "password", "nope"),
                "X-Forwarded-For", "10.9.9.1");
        assertThat(bad.status()).isEqualTo(401);
        assertThat(bad.json().path("message").asText()).isEqualTo("Invalid credentials (4 attempts remaining)");
    }

    @Test
    void fiveFailuresLockTheAddressOut() {
        for (int i = 0; i < 5; i++) {
            call(newClient(), "POST", M + "/login", Map.of("username", ADMIN_USER, "password", "nope"),
                    "X-Forwarded-For", "10.9.9.2");
        }
        Resp locked = call(newClient(), "POST", M + "/login", Map.of("username", ADMIN_USER, "password", ADMIN_PASSWORD),
                "X-Forwarded-For", "10.9.9.2");
        assertThat(locked.status()).isEqualTo(429);
    }

    /** The tests' own X-Forwarded-For values pass as a loopback proxy's; a client's own header does not. */
    @Test
    void aClientCannotEscapeTheLockoutWithItsOwnForwardedForHeader() {
        for (int i = 0; i < 6; i++) {
            MockHttpServletRequest req = new MockHttpServletRequest("POST", M + "/login");
            req.setRemoteAddr("192.0.2.7");
            req.addHeader("X-Forwarded-For", "198.51.100." + i);
            // The first five attempts fail with a wrong password. The sixth uses the right one and
            // must still get 429, which shows the count follows the real remote address.
            String password = i < 5 ? "nope" : ADMIN_PASSWORD;
            int status = sessions.login(Map.of("username", ADMIN_USER, "password", password), req, req.getSession())
                    .getStatusCode().value();
            assertThat(status).as("attempt " + (i + 1)).isEqualTo(i < 5 ? 401 : 429);
        }
    }
}
