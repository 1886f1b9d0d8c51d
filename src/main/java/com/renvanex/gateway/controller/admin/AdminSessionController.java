/*
 * Handles admin sign-in, sign-out and session checks: login compares the posted username and
 * password with configured values, marks the HTTP session with the admin and adminUser attributes
 * on success, and counts failures per remote address in an in-memory map. Once an address reaches
 * five failures, its logins get 429 until fifteen minutes have passed since its last failure. A
 * success or an expired lockout clears the count. checkSession reads the attributes that login
 * sets, and logout discards the whole session.
 */
package com.renvanex.gateway.controller.admin;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/mgmt-676f8cbb0cfc")
public class AdminSessionController {

    private static final Logger log = LoggerFactory.getLogger(AdminSessionController.class);
    /**
     * Failure count at which lockout starts; the failure that reaches it already gets the locked
     * message rather than a remaining-attempts count.
     */
    private static final int MAX_ATTEMPTS = 5;
    /**
     * 15 × 60 × 1000 = 900000 ms, measured from the last recorded failure, not the first.
     */
    private static final long LOCKOUT_MS = 15 * 60 * 1000L; // 15 分钟

    /**
     * The username falls back to a default when the property is absent, but the password has none,
     * so the property must be set for Spring to resolve this field.
     */
    @Value("${gateway.admin.username:@exampleco}")
    private String adminUsername;

    @Value("${gateway.admin.password}")
    private String adminPassword;

    /** IP → [attemptCount, lastFailureTimestamp] */
    private final ConcurrentHashMap<String, long[]> loginAttempts = new ConcurrentHashMap<>();

    @PostMapping("/login")
    public ResponseEntity<Map<String, Object>> login(@RequestBody Map<String, String> body,
                                                      HttpServletRequest request,
                                                      HttpSession session) {
        String clientIp = getClientIp(request);

        // Check lockout
        long[] attempts = loginAttempts.get(clientIp);
        // While locked, the request returns before the failure tracking below, so attempts made
        // during a lockout neither raise the count nor move its timestamp. Example: count 5, last
        // failure 60 s ago: elapsed 60000 < 900000, so remainSec = (900000 − 60000) / 1000 = 840.
        if (attempts != null && attempts[0] >= MAX_ATTEMPTS) {
            long elapsed = System.currentTimeMillis() - attempts[1];
            if (elapsed < LOCKOUT_MS) {
                long remainSec = (LOCKOUT_MS - elapsed) / 1000;
                log.warn("Login blocked for IP {} (locked out, {} sec remaining)", clientIp, remainSec);
                return ResponseEntity.status(429)
                        .body(Map.of("success", false, "message", "Too many failed attempts. Try again in " + remainSec + " seconds."));
            }
            // Lockout expired, reset
            loginAttempts.remove(clientIp);
        }

        // A missing field yields null, and equals(null) is false, so an incomplete body counts as
        // a failed attempt.
        String username = body.get("username");
        String password = body.get("password");

        if (adminUsername.equals(username) && adminPassword.equals(password)) {
            loginAttempts.remove(clientIp); // clear on success
            // The session id is rotated before the admin flag is set, so an id that existed before
            // login does not end up carrying the admin attribute.
            request.changeSessionId();
            session.setAttribute("admin", true);
            session.setAttribute("adminUser", username);
            log.info("Admin login successful from {}", clientIp);
            return ResponseEntity.ok(Map.of("success", true, "message", "Login successful",
                    "data", Map.of("username", username)));
        }

        // Track failure
        loginAttempts.compute(clientIp, (k, v) -> {
            // The first failure creates [1, now]; later failures increment in place and refresh
            // the timestamp, so each failure restarts the lockout window.
            if (v == null) return new long[]{1, System.currentTimeMillis()};
            v[0]++;
            v[1] = System.currentTimeMillis();
            return v;
        });

        // The count is read back after compute so the message reflects this failure. Example:
        // third failure gives "Invalid credentials (2 attempts remaining)"; the fifth gives the
        // locked message.
        long failCount = loginAttempts.get(clientIp)[0];
        log.warn("Admin login failed from {} (attempt {}/{})", clientIp, failCount, MAX_ATTEMPTS);

        String msg = "Invalid credentials";
        if (failCount >= MAX_ATTEMPTS) {
            msg = "Account locked for 15 minutes due to too many failed attempts.";
        } else {
            msg += " (" + (MAX_ATTEMPTS - failCount) + " attempts remaining)";
        }

        return ResponseEntity.status(401)
                .body(Map.of("success", false, "message", msg));
    }

    @PostMapping("/logout")
    public ResponseEntity<Map<String, Object>> logout(HttpSession session) {
        // Invalidation drops every attribute, including admin and adminUser, so later checkSession
        // calls on this session id report 401.
        session.invalidate();
        return ResponseEntity.ok(Map.of("success", true, "message", "Logged out"));
    }

    @GetMapping("/session")
    public ResponseEntity<Map<String, Object>> checkSession(HttpSession session) {
        Boolean admin = (Boolean) session.getAttribute("admin");
        if (admin != null && admin) {
            String username = (String) session.getAttribute("adminUser");
            // A LinkedHashMap keeps "authenticated" ahead of "data" and lets "data" be left out
            // when the username is absent, since Map.of rejects null values.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("authenticated", true);
            if (username != null) {
                result.put("data", Map.of("username", username));
            }
            return ResponseEntity.ok(result);
        }
        return ResponseEntity.status(401).body(Map.of("authenticated", false));
    }

    /**
     * Extract client IP. Forwarded headers are not read here, as any client can set them; behind a reverse proxy,
     * server.forward-headers-strategy=native makes the container take the address from a trusted proxy's header.
     */
    private String getClientIp(HttpServletRequest request) {
        return request.getRemoteAddr();
    }
}
