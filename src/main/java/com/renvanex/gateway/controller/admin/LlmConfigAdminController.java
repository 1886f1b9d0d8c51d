package com.renvanex.gateway.controller.admin;

import com.renvanex.gateway.llm.client.LlmClient;
import com.renvanex.gateway.llm.service.LlmConfigManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Admin REST API for managing the global LLM (large language model) configuration.
 *
 * <p>Provides CRUD operations and connection testing for the LLM endpoint settings.
 * Endpoints are under the management path.
 *
 * @see LlmConfigManager
 * @see LlmClient
 */
@RestController
@RequestMapping("/mgmt-676f8cbb0cfc")
public class LlmConfigAdminController {

    private static final Logger log = LoggerFactory.getLogger(LlmConfigAdminController.class);

    private final LlmClient llmClient;
    private final LlmConfigManager llmConfigManager;

    public LlmConfigAdminController(LlmClient llmClient,
                                      LlmConfigManager llmConfigManager) {
        this.llmClient = llmClient;
        this.llmConfigManager = llmConfigManager;
    }

    /**
     * Return the LLM configuration with the API key masked, plus a {@code configured} flag.
     *
     * @return the masked configuration and a boolean {@code configured}
     *         field indicating whether the configuration is complete
     */
    @GetMapping("/llm-config")
    public ResponseEntity<?> getLlmConfig() {
        Map<String, Object> config = llmConfigManager.getConfigMasked();
        // The masked config is copied into a new map so that adding the flag does not depend on
        // whether the returned map is mutable.
        Map<String, Object> result = new LinkedHashMap<>(
                config != null ? config : Map.of());
        // The flag comes from isConfigured, not from which fields the masked map happens to
        // contain.
        result.put("configured", llmConfigManager.isConfigured());
        return ResponseEntity.ok(result);
    }

    /**
     * Save the LLM configuration.
     *
     * @param body map containing baseUrl, apiKey, and model (all required)
     * @return success status and the saved (masked) configuration
     */
    @PostMapping("/llm-config")
    public ResponseEntity<?> saveLlmConfig(@RequestBody Map<String, Object> body) {
        // Fields are checked in the order baseUrl, apiKey, model, and only the first missing one
        // is reported.
        String baseUrl = (String) body.get("baseUrl");
        if (baseUrl == null || baseUrl.isBlank()) {
            return ResponseEntity.badRequest().body(Map.of("error", "baseUrl is required"));
        }
        String apiKey = (String) body.get("apiKey");
        if (apiKey == null || apiKey.isBlank()) {
            return ResponseEntity.badRequest().body(Map.of("error", "apiKey is required"));
        }
        String model = (String) body.get("model");
        if (model == null || model.isBlank()) {
            return ResponseEntity.badRequest().body(Map.of("error", "model is required"));
        }

        try {
            // The whole body is passed on, including any fields beyond the three checked; any
            // exception from saving becomes a 500 carrying its message.
            llmConfigManager.saveConfig(body);
            // The response holds the masked config read back after saving, not the submitted body,
            // so the raw key is not echoed.
            return ResponseEntity.ok(Map.of("success", true, "config",
                    llmConfigManager.getConfigMasked()));
        } catch (Exception e) {
            return ResponseEntity.internalServerError()
                    .body(Map.of("error", e.getMessage()));
        }
    }

    /**
     * Test LLM connectivity with the provided configuration parameters.
     * If the API key is masked (contains {@code ****}), the saved key is used,
     * provided the baseUrl matches the saved one.
     *
     * @param body map containing baseUrl, apiKey, and model
     * @return success/failure status with a descriptive message
     */
    @PostMapping("/llm-config/test")
    public ResponseEntity<?> testLlmConnection(@RequestBody Map<String, Object> body) {
        String baseUrl = (String) body.get("baseUrl");
        String apiKey = (String) body.get("apiKey");
        String model = (String) body.get("model");

        // Only whether a key was given and whether it looks masked is logged, never the key
        // itself.
        log.info("testLlmConnection entry: baseUrl={}, model={}, apiKeyProvided={}, apiKeyMasked={}",
                baseUrl, model,
                apiKey != null && !apiKey.isBlank(),
                apiKey != null && apiKey.contains("****"));

        // A masked key counts as present here; it is resolved after this check.
        if (baseUrl == null || baseUrl.isBlank()
                || apiKey == null || apiKey.isBlank()
                || model == null || model.isBlank()) {
            log.warn("testLlmConnection bad request: missing baseUrl/apiKey/model");
            return ResponseEntity.badRequest()
                    .body(Map.of("success", false, "message", "baseUrl, apiKey and model are required"));
        }

        // Resolve masked apiKey to the saved full key for testing
        if (apiKey.contains("****")) {
            // A missing saved key is reported before the baseUrl comparison, so it gets its own
            // message.
            String savedKey = llmConfigManager.getApiKey();
            if (savedKey == null) {
                log.warn("testLlmConnection bad request: masked apiKey but no saved key");
                return ResponseEntity.badRequest()
                        .body(Map.of("success", false, "message", "No saved API key found, please enter a new one"));
            }
            Map<String, Object> savedConfig = llmConfigManager.getConfigMasked();
            // baseUrl must equal the saved baseUrl exactly; otherwise 400, and the saved key is
            // never tested against another endpoint.
            if (savedConfig == null || !Objects.equals(baseUrl, savedConfig.get("baseUrl"))) {
                log.warn("testLlmConnection bad request: masked apiKey with a different baseUrl");
                return ResponseEntity.badRequest()
                        .body(Map.of("success", false, "message",
                                "The saved API key can only be tested with the saved baseUrl, please enter a new one"));
            }
            apiKey = savedKey;
        }

        // A null result is success; a failed test is 200 with success false, unlike the 400s for
        // bad input above.
        String error = llmClient.testConnection(baseUrl, apiKey, model);
        if (error == null) {
            return ResponseEntity.ok(Map.of("success", true, "message", "Connection successful"));
        } else {
            return ResponseEntity.ok(Map.of("success", false, "message", error));
        }
    }

    /**
     * Delete the LLM configuration.
     *
     * @return success status
     */
    @DeleteMapping("/llm-config")
    public ResponseEntity<?> clearLlmConfig() {
        // There is no existence check, so this returns success even when nothing was saved.
        llmConfigManager.clearConfig();
        return ResponseEntity.ok(Map.of("success", true));
    }
}
