/*
 * Reads and writes the database config map as a pretty-printed JSON file. The password field is
 * encrypted on write and decrypted on read through the JdbcPasswordCipher passed in. persist
 * writes a sibling .tmp file and then moves it over the target, so the target is replaced whole
 * rather than rewritten in place. All three methods report failure by logging and returning null
 * or false instead of throwing.
 */
package com.renvanex.gateway.can.service;

import com.renvanex.gateway.jdbc.service.JdbcPasswordCipher;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DatabaseConfigFileStore {

    private static final Logger log = LoggerFactory.getLogger(DatabaseConfigFileStore.class);

    private final ObjectMapper objectMapper;
    private final String filePath;

    DatabaseConfigFileStore(ObjectMapper objectMapper, String filePath) {
        this.objectMapper = objectMapper;
        this.filePath = filePath;
    }

    /**
     * Returns null both when the file is absent and when reading, parsing or decrypting fails, so
     * callers cannot tell those cases apart. A key named database is moved to semanticDatabase
     * only when semanticDatabase is not already present; otherwise both keys stay as they are.
     */
    Map<String, Object> load(JdbcPasswordCipher cipher) {
        File file = new File(filePath);
        if (!file.exists()) {
            log.info("No database config file found at {}", filePath);
            return null;
        }
        try {
            String json = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            Map<String, Object> loaded = objectMapper.readValue(json, new TypeReference<Map<String, Object>>() {});
            // password must be a JSON string; any other type causes a ClassCastException, which is
            // caught and turns the whole load into null.
            if (loaded.containsKey("password")) {
                loaded.put("password", cipher.decrypt((String) loaded.get("password")));
            }
            if (loaded.containsKey("database") && !loaded.containsKey("semanticDatabase")) {
                loaded.put("semanticDatabase", loaded.remove("database"));
            }
            log.info("Loaded database config from {}", filePath);
            return loaded;
        } catch (Exception e) {
            log.error("Failed to load database config: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Works on a copy, so the caller's map keeps the plaintext password. target.getParent() must
     * be non-null, so filePath needs a directory part, which the default config/db-config.json
     * has.
     */
    boolean persist(Map<String, Object> config, JdbcPasswordCipher cipher) {
        Path target = Path.of(filePath);
        Path tmp = Path.of(filePath + ".tmp");
        try {
            Files.createDirectories(target.getParent());
            Map<String, Object> toWrite = new LinkedHashMap<>(config);
            if (toWrite.containsKey("password")) {
                toWrite.put("password", cipher.encrypt((String) toWrite.get("password")));
            }
            String json = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(toWrite);
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            try {
                // ATOMIC_MOVE replaces the target in one step where the file system supports it;
                // otherwise the fallback is a plain replacing move.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception e) {
            log.error("Failed to persist database config: {}", e.getMessage());
            // On any failure the temp file is removed so no stale .tmp remains; errors during that
            // cleanup are ignored.
            try {
                Files.deleteIfExists(tmp);
            } catch (Exception ignored) {}
            return false;
        }
    }

    boolean delete() {
        try {
            // deleteIfExists treats a missing file as success.
            Files.deleteIfExists(Path.of(filePath));
            return true;
        } catch (Exception e) {
            log.error("Failed to delete database config file: {}", e.getMessage());
            return false;
        }
    }
}
