/*
 * Keeps the gateway's LLM connection settings as one flat map, loaded once after construction from
 * config/llm-config.json under the working directory and then replaced as a whole by saveConfig or
 * clearConfig. Readers use the volatile config field without locking, while the two writers
 * serialize on writeLock. persistConfig encrypts only the apiKey entry on its way to disk, and
 * loadConfig decrypts it on the way back. Typed getters fall back to fixed defaults and clamp
 * numeric settings, so callers get usable values even when nothing is configured.
 */
package com.renvanex.gateway.llm.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LlmConfigManager {

    private static final Logger log = LoggerFactory.getLogger(LlmConfigManager.class);
    // The API key is stored encrypted with AES-GCM; the auth tag detects a corrupted value on decrypt.
    private static final String AES_ALGORITHM = "AES/GCM/NoPadding";
    /**
     * Tag length in bits, as GCMParameterSpec expects; 128 bits adds a 16-byte tag after the
     * ciphertext.
     */
    private static final int GCM_TAG_LENGTH = 128;
    /**
     * IV length in bytes; encrypt prepends the IV and decrypt splits the first 12 bytes back off,
     * so both depend on this value.
     */
    private static final int IV_LENGTH = 12;
    /**
     * Marks a stored apiKey as encrypted; decrypt returns values without it unchanged, so a
     * plaintext key in the file still loads.
     */
    private static final String ENC_PREFIX = "ENC:";
    // Relative to the working directory.
    private static final String CONFIG_FILE =
            new File("config", "llm-config.json").getPath();

    /**
     * Also the source of the AES key, because deriveKey hashes it; keys saved under a different
     * value no longer decrypt.
     */
    @Value("${gateway.admin.secret}")
    private String encryptionSecret;

    private final ObjectMapper objectMapper;
    private final Object writeLock = new Object();
    /**
     * Null until a file loads or a save succeeds, and every getter treats null as not configured.
     */
    private volatile Map<String, Object> config = null;

    public LlmConfigManager(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @PostConstruct
    public void init() { loadConfig(); }

    /**
     * Returns the held map itself, not a copy, including the decrypted apiKey.
     */
    public Map<String, Object> getConfig() { return config; }

    public Map<String, Object> getConfigMasked() {
        // Each reader copies the volatile field into a local once, so a concurrent clearConfig
        // cannot null it between the check and the lookup.
        Map<String, Object> c = config;
        if (c == null) return null;
        Map<String, Object> masked = new LinkedHashMap<>(c);
        String apiKey = (String) masked.get("apiKey");
        if (apiKey != null && apiKey.length() > 8) {
            // Keeps the first and last four characters, e.g. "abcdefghijkl" becomes
            // "abcd****ijkl"; saveConfig recognises the "****" marker when this value is sent
            // back.
            masked.put("apiKey", apiKey.substring(0, 4) + "****" + apiKey.substring(apiKey.length() - 4));
        }
        return masked;
    }

    public boolean isConfigured() {
        Map<String, Object> c = config;
        return c != null && c.get("baseUrl") != null
                && c.get("apiKey") != null && c.get("model") != null;
    }

    public String getBaseUrl()  { Map<String, Object> c = config; return c != null ? (String) c.get("baseUrl") : null; }
    public String getApiKey()   { Map<String, Object> c = config; return c != null ? (String) c.get("apiKey")  : null; }
    public String getModel()    { Map<String, Object> c = config; return c != null ? (String) c.get("model")   : null; }
    public int getMaxTokens() {
        Map<String, Object> c = config;
        if (c == null) return 4096;
        Object val = c.get("maxTokens");
        return val instanceof Number ? ((Number) val).intValue() : 4096;
    }

    public int getConcurrency() {
        Map<String, Object> c = config;
        if (c == null) return 4;
        Object val = c.get("concurrency");
        if (!(val instanceof Number)) return 4;
        int v = ((Number) val).intValue();
        // Clamped to 1..8, so 20 becomes 8 and 0 or a negative value becomes 1; intValue truncates
        // first, so 2.9 gives 2.
        return Math.max(1, Math.min(8, v));
    }

    public int getRequestTimeoutSeconds() {
        Map<String, Object> c = config;
        if (c == null) return 90;
        Object val = c.get("requestTimeoutSeconds");
        if (!(val instanceof Number)) return 90;
        int v = ((Number) val).intValue();
        // Clamped to 10..600 seconds, so 5 becomes 10 and 3600 becomes 600.
        return Math.max(10, Math.min(600, v));
    }

    public int getBatchSize() {
        Map<String, Object> c = config;
        if (c == null) return 50;
        Object val = c.get("batchSize");
        if (!(val instanceof Number)) return 50;
        int v = ((Number) val).intValue();
        return Math.max(5, Math.min(100, v));
    }

    public Map<String, Object> saveConfig(Map<String, Object> newConfig) {
        synchronized (writeLock) {
            Map<String, Object> old = config;
            String newApiKey = (String) newConfig.get("apiKey");
            // A blank, missing or masked key keeps the current one, so a client can send
            // getConfigMasked output back without erasing the stored key; the kept key is written
            // into the caller's map.
            if (old != null && (newApiKey == null || newApiKey.isBlank()
                    || newApiKey.contains("****"))) {
                newConfig.put("apiKey", old.get("apiKey"));
            }

            // Set before persisting because persistConfig serializes this field, not the argument;
            // on a failed write the old map is put back and an exception is thrown.
            config = new LinkedHashMap<>(newConfig);
            if (persistConfig()) {
                log.info("Saved LLM config: baseUrl={}, model={}",
                        newConfig.get("baseUrl"), newConfig.get("model"));
                return config;
            }
            config = old;
            throw new RuntimeException("Failed to persist LLM config");
        }
    }

    public void clearConfig() {
        synchronized (writeLock) {
            // Memory is cleared first; a failed file delete is only logged.
            config = null;
            try {
                Files.deleteIfExists(Path.of(CONFIG_FILE));
                log.info("LLM config cleared");
            } catch (Exception e) {
                log.error("Failed to delete LLM config file: {}", e.getMessage());
            }
        }
    }

    private SecretKeySpec deriveKey() throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // SHA-256 always yields 32 bytes, so the key is AES-256 whatever the secret's length.
        byte[] keyBytes = sha.digest(encryptionSecret.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(keyBytes, "AES");
    }

    private String encrypt(String plaintext) {
        if (plaintext == null || plaintext.isEmpty()) return plaintext;
        try {
            Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(), new GCMParameterSpec(GCM_TAG_LENGTH, iv));
            byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            byte[] combined = new byte[IV_LENGTH + ciphertext.length];
            System.arraycopy(iv, 0, combined, 0, IV_LENGTH);
            System.arraycopy(ciphertext, 0, combined, IV_LENGTH, ciphertext.length);
            // Stored form is "ENC:" plus Base64 of IV then ciphertext with tag; a 10-byte key
            // gives 12 + 10 + 16 = 38 bytes, or 52 Base64 characters.
            return ENC_PREFIX + Base64.getEncoder().encodeToString(combined);
        } catch (Exception e) {
            log.error("Failed to encrypt: {}", e.getMessage());
            return plaintext;
        }
    }

    private String decrypt(String encrypted) {
        if (encrypted == null || !encrypted.startsWith(ENC_PREFIX)) return encrypted;
        try {
            byte[] combined = Base64.getDecoder().decode(encrypted.substring(ENC_PREFIX.length()));
            byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(combined, 0, iv, 0, IV_LENGTH);
            // The rest after the IV is ciphertext plus the 16-byte tag, which doFinal checks
            // before returning plaintext.
            byte[] ciphertext = new byte[combined.length - IV_LENGTH];
            System.arraycopy(combined, IV_LENGTH, ciphertext, 0, ciphertext.length);
            Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(), new GCMParameterSpec(GCM_TAG_LENGTH, iv));
            return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.error("Failed to decrypt: {}", e.getMessage());
            return encrypted;
        }
    }

    private void loadConfig() {
        File file = new File(CONFIG_FILE);
        if (!file.exists()) {
            log.info("No LLM config file found at {}", file.getAbsolutePath());
            return;
        }
        try {
            String json = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            Map<String, Object> loaded = objectMapper.readValue(
                    json, new TypeReference<Map<String, Object>>() {});
            // Only apiKey is stored encrypted; any read or parse error is logged and leaves config
            // null.
            if (loaded.containsKey("apiKey")) {
                loaded.put("apiKey", decrypt((String) loaded.get("apiKey")));
            }
            config = loaded;
            log.info("Loaded LLM config from {}: baseUrl={}, model={}",
                    file.getAbsolutePath(), loaded.get("baseUrl"), loaded.get("model"));
        } catch (Exception e) {
            log.error("Failed to load LLM config: {}", e.getMessage());
        }
    }

    /**
     * Persist the current config to disk via a temp file and rename so that
     * an interrupted write can't leave llm-config.json partially written.
     */
    private boolean persistConfig() {
        Path target = Path.of(CONFIG_FILE);
        Path tmp = Path.of(CONFIG_FILE + ".tmp");
        try {
            Files.createDirectories(target.getParent());
            // Works on a copy so encrypting the key for disk does not replace the plaintext key
            // callers read from memory.
            Map<String, Object> toWrite = new LinkedHashMap<>(config);
            if (toWrite.containsKey("apiKey")) {
                toWrite.put("apiKey", encrypt((String) toWrite.get("apiKey")));
            }
            String json = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(toWrite);
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            try {
                Files.move(tmp, target,
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Fallback for filesystems that don't support atomic rename.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception e) {
            log.error("Failed to persist LLM config: {}", e.getMessage());
            try {
                // Removes a half-written temp file; errors here are ignored because false is
                // returned anyway.
                Files.deleteIfExists(tmp);
            } catch (Exception ignored) {
            }
            return false;
        }
    }
}
