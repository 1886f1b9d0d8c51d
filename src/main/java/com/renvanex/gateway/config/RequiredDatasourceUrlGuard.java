/*
 * Rejects bad startup configuration before any bean is built, since an EnvironmentPostProcessor
 * runs while the environment is prepared. Deprecated gateway.h2.path or
 * gateway.h2.auto-server-enabled keys are checked first, so a configuration with both a deprecated
 * key and no URL reports the deprecated-key error. A present, non-blank URL with neither
 * deprecated key passes.
 */
package com.renvanex.gateway.config;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Guard: 强制要求显式配置 {@code spring.datasource.url}.
 *
 * <p>两类错误都 fail-fast：
 *
 * <ol>
 *   <li>{@code spring.datasource.url} 缺失或空白 → 抛错，阻止 Spring Boot 的
 *       自动 H2 fallback（避免在存在 H2 驱动时程序偷偷连内存 H2 丢数据）。</li>
 *   <li>旧字段 {@code gateway.h2.path} / {@code gateway.h2.auto-server-enabled}
 *       残留 → 抛错，要求修改 yml 切换到标准 {@code spring.datasource.*}；
 *       <strong>不做隐式合成</strong>。</li>
 * </ol>
 */
public class RequiredDatasourceUrlGuard implements EnvironmentPostProcessor {

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment env, SpringApplication app) {
        String url = env.getProperty("spring.datasource.url");
        String legacyPath = env.getProperty("gateway.h2.path");
        String legacyAutoServer = env.getProperty("gateway.h2.auto-server-enabled");

        if (legacyPath != null || legacyAutoServer != null) {
            // Example: path ./db/gw with auto-server unset reads the default "true" and suggests
            // jdbc:h2:file:./db/gw;AUTO_SERVER=TRUE. Auto-server "false", or any text other than
            // "true", drops the suffix. With only auto-server set, the fixed ./data/can-gateway
            // URL is suggested.
            String suggested = legacyPath != null
                    ? "jdbc:h2:file:" + legacyPath
                            + (Boolean.parseBoolean(env.getProperty("gateway.h2.auto-server-enabled", "true"))
                                    ? ";AUTO_SERVER=TRUE"
                                    : "")
                    : "jdbc:h2:file:./data/can-gateway;AUTO_SERVER=TRUE";
            throw new IllegalStateException("CAN Gateway detected deprecated config 'gateway.h2.path' "
                    + "or 'gateway.h2.auto-server-enabled'. The new release requires "
                    + "standard spring.datasource.* configuration. Please change application.yml to:\n"
                    + "  spring:\n"
                    + "    datasource:\n"
                    + "      url: " + suggested + "\n"
                    + "      username: sa\n"
                    + "      password: \"\"\n"
                    + "(See application.yml.example for PG/H2 forms. "
                    + "Implicit synthesis is intentionally not done.)");
        }

        // A whitespace-only URL counts as missing, so "  " fails just like an absent key.
        if (url == null || url.isBlank()) {
            throw new IllegalStateException("CAN Gateway is missing spring.datasource.url. "
                    + "The new release requires explicit DataSource configuration. "
                    + "See application.yml.example for PG or H2 form. (fail-fast prevents "
                    + "Spring Boot autoconfig from silently falling back to in-memory H2 "
                    + "when the H2 driver is on the classpath, which would silently lose "
                    + "existing data.)");
        }
    }
}
