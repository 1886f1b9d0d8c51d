/*
 * Checks ad-hoc connection settings without touching any pool. It validates fields in order and
 * returns the first problem as a message. It then rewrites the URL through the mapper and opens a
 * direct DriverManager connection with 10-second timeouts, probed with isValid(5). Returns null on
 * success, otherwise a message.
 */
package com.renvanex.gateway.jdbc.service;

import com.renvanex.gateway.jdbc.cip.EngineTypeMapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

class JdbcConnectionTester {

    private final EngineTypeMapper mapper;

    JdbcConnectionTester(EngineTypeMapper mapper) {
        this.mapper = mapper;
    }

    String testConnection(String engineType, String url, String username, String password) {
        if (engineType == null || engineType.isBlank()) return "类型不能为空";
        if (url == null || url.isBlank()) return "URL 不能为空";
        // Databricks may omit the username, but every engine needs a password.
        if (!mapper.isDatabricks(engineType) && (username == null || username.isBlank())) return "用户名不能为空";
        if (password == null || password.isEmpty()) return "密码不能为空";

        EngineTypeMapper.Rewrite rewritten = mapper.rewrite(url, engineType, null);
        if (!rewritten.supported()) return "暂不支持 " + engineType + " 数据源";
        // For Databricks, the rewritten URL must contain an HttpPath.
        if (mapper.isDatabricks(engineType) && !mapper.hasDatabricksHttpPath(rewritten.jdbcUrl())) {
            return "HttpPath 不能为空";
        }

        try {
            // Loads the driver so DriverManager can find it. A missing driver surfaces as the
            // exception message below.
            Class.forName(rewritten.driverClass());
            Properties connectionProps = mapper.connectionProperties(engineType, username, password);
            // Set after the mapper's properties so these timeouts replace any same-named keys and a
            // test cannot hang: 10 s, as pgjdbc reads seconds and MariaDB reads milliseconds.
            String timeout = "org.postgresql.Driver".equals(rewritten.driverClass()) ? "10" : "10000";
            connectionProps.setProperty("connectTimeout", timeout);
            connectionProps.setProperty("socketTimeout", timeout);

            // The connection is closed right after the probe.
            try (Connection conn = DriverManager.getConnection(rewritten.jdbcUrl(), connectionProps)) {
                return conn.isValid(5) ? null : "Validation failed";
            }
        } catch (Exception e) {
            // Any failure is reported as its message instead of being thrown.
            return e.getMessage();
        }
    }
}
