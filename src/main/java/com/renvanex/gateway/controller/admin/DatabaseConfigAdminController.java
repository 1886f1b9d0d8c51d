/*
 * Serves the stored database connection settings over HTTP: reading them, saving them, testing a
 * connection without saving, and clearing them, all through DatabaseConfigManager. Request bodies
 * arrive as untyped maps, so each handler reads fields by key and casts them. Saving checks only
 * host, while testing also requires database.
 */
package com.renvanex.gateway.controller.admin;

import com.renvanex.gateway.can.service.DatabaseConfigManager;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Database configuration API.
 *
 * <ul>
 *   <li>{@code GET  /mgmt-676f8cbb0cfc/db-config}        — returns stored config</li>
 *   <li>{@code POST /mgmt-676f8cbb0cfc/db-config}        — saves config</li>
 *   <li>{@code POST /mgmt-676f8cbb0cfc/db-config/test}   — tests a connection with given params (no save)</li>
 *   <li>{@code DELETE /mgmt-676f8cbb0cfc/db-config}      — clears config</li>
 * </ul>
 */
@RestController
@RequestMapping("/mgmt-676f8cbb0cfc")
public class DatabaseConfigAdminController {

    private final DatabaseConfigManager dbConfigManager;

    public DatabaseConfigAdminController(DatabaseConfigManager dbConfigManager) {
        this.dbConfigManager = dbConfigManager;
    }

    @GetMapping("/db-config")
    public ResponseEntity<?> getDbConfig() {
        Map<String, Object> config = dbConfigManager.getConfig();
        // When the manager has no config, the response is an empty JSON object rather than null.
        return ResponseEntity.ok(config != null ? config : Map.of());
    }

    @PostMapping("/db-config")
    public ResponseEntity<?> saveDbConfig(@RequestBody Map<String, Object> body) {
        // host is the only field checked before saving. The whole body, including any other keys,
        // is passed to saveConfig, and its return value is sent back.
        String host = (String) body.get("host");
        if (host == null || host.isBlank()) {
            return ResponseEntity.badRequest().body(Map.<String, String>of("error", "host is required"));
        }
        return ResponseEntity.ok(dbConfigManager.saveConfig(body));
    }

    @PostMapping("/db-config/test")
    public ResponseEntity<?> testDbConnection(@RequestBody Map<String, Object> body) {
        // dbType falls back to PostgreSQL when the key is absent. port falls back to 5432 unless
        // the value is a JSON number, so a port sent as the string "5433" is ignored and 5432 is
        // used.
        String dbType = (String) body.getOrDefault("dbType", "PostgreSQL");
        String host = (String) body.get("host");
        int port = body.get("port") instanceof Number
                ? ((Number) body.get("port")).intValue() : 5432;
        String database = (String) body.get("database");
        String username = (String) body.get("username");
        String password = (String) body.get("password");

        if (host == null || host.isBlank() || database == null || database.isBlank()) {
            return ResponseEntity.badRequest().body(Map.of(
                    "success", false, "message", "host and database are required"));
        }
        // testConnection returns null on success and an error message on failure. Both outcomes
        // answer HTTP 200 and differ only in the success flag and message, so callers must read
        // the body.
        String error = dbConfigManager.testConnection(dbType, host, port, database, username, password);
        if (error == null) {
            return ResponseEntity.ok(Map.of("success", true, "message", "Connection successful"));
        }
        return ResponseEntity.ok(Map.of("success", false, "message", error));
    }

    @DeleteMapping("/db-config")
    public ResponseEntity<?> clearDbConfig() {
        dbConfigManager.clearConfig();
        return ResponseEntity.ok(Map.of("success", true));
    }
}
