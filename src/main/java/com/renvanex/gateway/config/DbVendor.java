package com.renvanex.gateway.config;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import javax.sql.DataSource;

/**
 * Detects the active DB vendor from the DataSource's JDBC URL.
 */
public final class DbVendor {

    private DbVendor() {}

    /** Returns true if the connected datasource speaks H2. */
    public static boolean isH2(DataSource ds) {
        return urlStartsWith(ds, "jdbc:h2:");
    }

    /** Returns true if the connected datasource speaks PostgreSQL. */
    public static boolean isPostgres(DataSource ds) {
        return urlStartsWith(ds, "jdbc:postgresql:");
    }

    /**
     * Each call checks out and closes a pooled connection. The URL is lowercased before the prefix
     * test, so "JDBC:H2:" also matches. A null URL yields false.
     */
    private static boolean urlStartsWith(DataSource ds, String prefix) {
        try (Connection c = ds.getConnection()) {
            String url = c.getMetaData().getURL();
            return url != null && url.toLowerCase(Locale.ROOT).startsWith(prefix);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to detect DB vendor", e);
        }
    }
}
