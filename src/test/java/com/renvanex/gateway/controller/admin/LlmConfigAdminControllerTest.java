/*
 * Checks the LLM config admin endpoints against a local stub on llmPort(). Saving returns and
 * shows the API key masked and writes it encrypted to config/llm-config.json, a test sent with the
 * masked key uses the saved key, and clearing removes the file. Every test that changes the config
 * calls configureLlm(), in finally or first, so the rest of the suite keeps a working config.
 */
package com.renvanex.gateway.controller.admin;

import static org.assertj.core.api.Assertions.assertThat;

import com.renvanex.gateway.GatewayTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** LLM config save (key encrypted, shown masked), test and clear. */
class LlmConfigAdminControllerTest extends GatewayTestSupport {

    /**
     * Base URL of the stub under /v1. The masked-key checks depend on sending exactly this string.
     */
    private String stubUrl() {
        return "http://127.0.0.1:" + llmPort() + "/v1";
    }

    @Test
    void saveMasksTheKeyStoresItEncryptedAndTestsWithTheSavedKey() throws Exception {
        try {
            Resp saved = adminCall("POST", M + "/llm-config",
                    Map.of("baseUrl", stubUrl(), "apiKey", "sk-abcdef123456", "model", "stub"));
            assertThat(saved.status()).isEqualTo(200);
            // The mask keeps the first four and last four characters with four asterisks between,
            // so the 15-character key shows as 12 characters.
            assertThat(saved.json().path("config").path("apiKey").asText()).isEqualTo("sk-a****3456");
            Resp got = adminCall("GET", M + "/llm-config", null);
            assertThat(got.json().path("apiKey").asText()).isEqualTo("sk-a****3456");
            assertThat(got.json().path("configured").asBoolean()).isTrue();
            String file = Files.readString(Path.of("config", "llm-config.json"));
            // The file holds an ENC: value and never the plain key.
            assertThat(file).contains("\"ENC:").doesNotContain("sk-abcdef123456");

            // The masked form matches the saved key's mask, so the test call uses the saved key,
            // and success shows the stub accepted it.
            Resp test = adminCall("POST", M + "/llm-config/test",
                    Map.of("baseUrl", stubUrl(), "apiKey", "sk-a****3456", "model", "stub"));
            assertThat(test.json().path("success").asBoolean()).isTrue();
            assertThat(test.json().path("message").asText()).isEqualTo("Connection successful");
        } finally {
            configureLlm();
        }
    }

    @Test
    void missingFieldsMaskedKeyElsewhereAndUnreachableLlmAreReported() {
        configureLlm();
        // Without model the save is refused with 400 and an error field.
        Resp noModel = adminCall("POST", M + "/llm-config", Map.of("baseUrl", stubUrl(), "apiKey", "sk-x"));
        assertThat(noModel.status()).isEqualTo(400);
        assertThat(noModel.json().path("error").asText()).isEqualTo("model is required");

        // This baseUrl differs from stubUrl() only by a trailing slash, and the masked key is
        // refused with 400 and success false.
        Resp otherUrl = adminCall("POST", M + "/llm-config/test",
                Map.of("baseUrl", stubUrl() + "/", "apiKey", "sk-s****0001", "model", "stub"));
        assertThat(otherUrl.status()).isEqualTo(400);
        assertThat(otherUrl.json().path("success").asBoolean()).isFalse();

        // Nothing is expected to answer on port 1. The connection failure still returns 200, with
        // success false and a non-blank message.
        Resp down = adminCall("POST", M + "/llm-config/test",
                Map.of("baseUrl", "http://127.0.0.1:1/v1", "apiKey", "sk-x", "model", "stub"));
        assertThat(down.status()).isEqualTo(200);
        assertThat(down.json().path("success").asBoolean()).isFalse();
        assertThat(down.json().path("message").asText()).isNotBlank();
    }

    @Test
    void clearRemovesTheConfigAndTheSavedKey() {
        try {
            assertThat(adminCall("DELETE", M + "/llm-config", null).json().path("success").asBoolean()).isTrue();
            assertThat(adminCall("GET", M + "/llm-config", null).body()).isEqualTo("{\"configured\":false}");
            assertThat(Files.exists(Path.of("config", "llm-config.json"))).isFalse();
            // With the config cleared, a masked key has no saved key behind it, so the test is
            // refused with 400.
            Resp masked = adminCall("POST", M + "/llm-config/test",
                    Map.of("baseUrl", stubUrl(), "apiKey", "sk-s****0001", "model", "stub"));
            assertThat(masked.status()).isEqualTo(400);
            assertThat(masked.json().path("message").asText()).startsWith("No saved API key");
        } finally {
            configureLlm();
        }
    }
}
