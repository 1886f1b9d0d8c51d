/*
 * Unit tests for EngineTypeMapper, built directly with no gateway running. rewrite takes a JDBC
 * URL and an engine type and returns a Rewrite record with a supported flag, the URL and driver to
 * use, and the reason when unsupported; engine types match ignoring case and surrounding spaces.
 * The other methods cover Databricks: detecting a non-empty httpPath, token connection properties
 * and the default user name.
 */
package com.renvanex.gateway.jdbc.cip;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import org.junit.jupiter.api.Test;

class EngineTypeMapperTest {

    private final EngineTypeMapper mapper = new EngineTypeMapper();

    @Test
    void supportedEnginesGetTheirDriverAndARewrittenUrl() {
        // StarRocks takes a MySQL URL, rewritten to the MariaDB scheme and driver; the reason, the
        // last component, is null on success.
        assertThat(mapper.rewrite("jdbc:mysql://h:3306/db", " starrocks ", null)).isEqualTo(
                new EngineTypeMapper.Rewrite(true, "jdbc:mariadb://h:3306/db", "org.mariadb.jdbc.Driver", null));
        assertThat(mapper.rewrite("jdbc:opengauss://h/db", "GAUSS", null).jdbcUrl()).isEqualTo("jdbc:postgresql://h/db");
        assertThat(mapper.rewrite("jdbc:postgresql://h/db", "hologres", null).driverClass())
                .isEqualTo("org.postgresql.Driver");
        // The spark scheme becomes databricks, keeping host, port and options.
        assertThat(mapper.rewrite("jdbc:spark://h:443/default;httpPath=/sql/1", "DATABRICKS", null).jdbcUrl())
                .isEqualTo("jdbc:databricks://h:443/default;httpPath=/sql/1");
        assertThat(mapper.isSupported("doris")).isTrue();
        assertThat(mapper.isSupported("PRESTO")).isFalse();
    }

    @Test
    void unsupportedInputsSayWhy() {
        // A known engine without a driver gives false with null URL and driver. Each failure has
        // its own reason: no driver, unknown engine, blank URL, blank engine type, and a URL whose
        // scheme does not fit the engine.
        assertThat(mapper.rewrite("jdbc:presto://h/db", "presto", null)).isEqualTo(
                new EngineTypeMapper.Rewrite(false, null, null, "engineType PRESTO has no JDBC driver in this build"));
        assertThat(mapper.rewrite("jdbc:x://h", "ORACLE", null).unsupportedReason()).isEqualTo("unknown engineType: ORACLE");
        assertThat(mapper.rewrite(" ", "MYSQL", null).unsupportedReason()).isEqualTo("url is blank");
        assertThat(mapper.rewrite("jdbc:mysql://h", null, null).unsupportedReason()).isEqualTo("engineType is blank");
        assertThat(mapper.rewrite("jdbc:postgresql://h/db", "MYSQL", null).unsupportedReason())
                .isEqualTo("url for MYSQL must start with jdbc:mariadb: or jdbc:mysql:");
    }

    @Test
    void databricksUsesTokenAuthAndNeedsAnHttpPath() {
        // The httpPath key is found ignoring case, but an empty value after = does not count.
        assertThat(mapper.hasDatabricksHttpPath("jdbc:databricks://h:443;HTTPPATH=/sql/1")).isTrue();
        assertThat(mapper.hasDatabricksHttpPath("jdbc:databricks://h:443;httpPath=;ssl=1")).isFalse();
        // Databricks uses AuthMech 3 with the user name and password as UID and PWD; a MySQL user
        // with a null password yields only the user key.
        assertThat(mapper.connectionProperties("DATABRICKS", "token", "dapi1")).containsOnly(
                entry("AuthMech", "3"), entry("UID", "token"),
                entry("PWD", "dapi1"));
        assertThat(mapper.connectionProperties("MYSQL", "demo", null)).containsOnlyKeys("user");
        // A blank Databricks user name defaults to token, while other engines pass null through.
        assertThat(mapper.effectiveUsername("databricks", " ")).isEqualTo("token");
        assertThat(mapper.effectiveUsername("MYSQL", null)).isNull();
    }
}
