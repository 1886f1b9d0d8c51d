/*
 * Decides whether a CIP engine type and URL can be served by one of three JDBC drivers in this
 * build, rewriting vendor URL prefixes to that driver's own prefix. Engine types fall into a
 * MariaDB family, a PostgreSQL family, Databricks, or a set with no driver; any other name is
 * reported as unknown. Next to rewrite, helpers check a Databricks httpPath and build connection
 * properties and user names, with token auth for Databricks. Every lookup goes through normalize,
 * so " mysql " and "MYSQL" match the same set.
 */
package com.renvanex.gateway.jdbc.cip;

import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Maps a CIP engine type and URL to a JDBC driver in this build. Engine names are compared
 * trimmed and upper-case; every method accepts null.
 */
@Component
public class EngineTypeMapper {

    /**
     * jdbcUrl and driverClass are null when supported is false; unsupportedReason is null when it
     * is true.
     */
    public record Rewrite(boolean supported, String jdbcUrl, String driverClass, String unsupportedReason) {
    }

    private static final String MARIADB_DRIVER = "org.mariadb.jdbc.Driver";
    private static final String POSTGRESQL_DRIVER = "org.postgresql.Driver";
    private static final String DATABRICKS_DRIVER = "com.databricks.client.jdbc.Driver";
    private static final String DATABRICKS = "DATABRICKS";

    /**
     * Engines served by the MariaDB driver; their jdbc:mysql: URLs are accepted once rewritten.
     */
    private static final Set<String> MARIADB_ENGINES = Set.of("MYSQL", "MARIADB", "STARROCKS", "DORIS", "ADB");
    private static final Set<String> POSTGRESQL_ENGINES = Set.of("POSTGRESQL", "HUAWEI_DWS", "GAUSS", "HOLOGRES");
    /**
     * These are rejected with their own reason before any URL check, rather than being reported as
     * an unknown engineType.
     */
    private static final Set<String> NO_DRIVER_ENGINES = Set.of("AIR", "AIR2", "PRESTO", "SPARK");

    private static final Pattern HTTP_PATH = Pattern.compile("(?i)[;?&]\\s*httpPath\\s*=([^;&]*)");

    /**
     * Looks only at the engine type: engines with no driver and unknown names both give false.
     */
    public boolean isSupported(String engineType) {
        String et = normalize(engineType);
        return MARIADB_ENGINES.contains(et) || POSTGRESQL_ENGINES.contains(et) || DATABRICKS.equals(et);
    }

    public boolean isDatabricks(String engineType) {
        return DATABRICKS.equals(normalize(engineType));
    }

    /**
     * The third argument is ignored.
     */
    public Rewrite rewrite(String url, String engineType, String unused) {
        // Checks run in this order: blank url, blank engine type, engine with no driver, then the
        // family's URL prefix. A blank url is reported first even when the engine type is also
        // blank.
        if (url == null || url.isBlank()) return unsupported("url is blank");
        String et = normalize(engineType);
        if (et.isEmpty()) return unsupported("engineType is blank");
        if (NO_DRIVER_ENGINES.contains(et)) {
            return unsupported("engineType " + et + " has no JDBC driver in this build");
        }
        // Prefixes are matched case-sensitively on the trimmed URL, so "JDBC:MYSQL:..." is
        // unsupported.
        String u = url.trim();
        if (MARIADB_ENGINES.contains(et)) {
            if (u.startsWith("jdbc:mariadb:")) return supported(u, MARIADB_DRIVER);
            if (u.startsWith("jdbc:mysql:")) {
                return supported("jdbc:mariadb:" + u.substring("jdbc:mysql:".length()), MARIADB_DRIVER);
            }
            return unsupported("url for " + et + " must start with jdbc:mariadb: or jdbc:mysql:");
        }
        if (POSTGRESQL_ENGINES.contains(et)) {
            if (u.startsWith("jdbc:postgresql:")) return supported(u, POSTGRESQL_DRIVER);
            if (u.startsWith("jdbc:gaussdb:")) {
                return supported("jdbc:postgresql:" + u.substring("jdbc:gaussdb:".length()), POSTGRESQL_DRIVER);
            }
            if (u.startsWith("jdbc:opengauss:")) {
                return supported("jdbc:postgresql:" + u.substring("jdbc:opengauss:".length()), POSTGRESQL_DRIVER);
            }
            return unsupported("url for " + et
                    + " must start with jdbc:postgresql:, jdbc:gaussdb: or jdbc:opengauss:");
        }
        if (DATABRICKS.equals(et)) {
            if (u.startsWith("jdbc:databricks:")) return supported(u, DATABRICKS_DRIVER);
            if (u.startsWith("jdbc:spark:")) {
                // A jdbc:spark: URL is accepted here because the engine type, not the URL, selects
                // the family. SPARK as an engine type was already rejected above.
                return supported("jdbc:databricks:" + u.substring("jdbc:spark:".length()), DATABRICKS_DRIVER);
            }
            return unsupported("url for " + et + " must start with jdbc:databricks: or jdbc:spark:");
        }
        return unsupported("unknown engineType: " + et);
    }

    /**
     * True when the URL carries an httpPath property (any case) with a non-empty value.
     */
    public boolean hasDatabricksHttpPath(String jdbcUrl) {
        if (jdbcUrl == null) return false;
        Matcher m = HTTP_PATH.matcher(jdbcUrl);
        // Every match is tried, so ";httpPath=;httpPath=/x" still finds the later non-blank value.
        while (m.find()) {
            if (!m.group(1).isBlank()) return true;
        }
        return false;
    }

    /**
     * Returns a new object on every call. Databricks uses token auth (AuthMech=3, UID, PWD);
     * the other drivers get user and password. Null values are left out.
     */
    public Properties connectionProperties(String engineType, String user, String password) {
        Properties props = new Properties();
        if (isDatabricks(engineType)) {
            props.setProperty("AuthMech", "3");
            if (user != null) props.setProperty("UID", user);
            if (password != null) props.setProperty("PWD", password);
        } else {
            if (user != null) props.setProperty("user", user);
            if (password != null) props.setProperty("password", password);
        }
        return props;
    }

    /**
     * Databricks token auth takes "token" as the user name when none is set.
     */
    public String effectiveUsername(String engineType, String user) {
        // A blank string counts as no user name. Other engines get the user back unchanged,
        // including null.
        if (isDatabricks(engineType) && (user == null || user.isBlank())) return "token";
        return user;
    }

    private static String normalize(String engineType) {
        // Null becomes "", so callers can test isEmpty and set lookups never see null. Locale.ROOT
        // keeps the upper-casing independent of the default locale.
        return engineType == null ? "" : engineType.trim().toUpperCase(Locale.ROOT);
    }

    private static Rewrite supported(String jdbcUrl, String driverClass) {
        return new Rewrite(true, jdbcUrl, driverClass, null);
    }

    private static Rewrite unsupported(String reason) {
        return new Rewrite(false, null, null, reason);
    }
}
