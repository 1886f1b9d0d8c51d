/*
 * Takes one SQL string and checks that it is a single statement starting with a read-only keyword.
 * It then runs the statement on a connection from JdbcConfigManager, applying the tenant's row cap
 * and timeout. The rows are written out as a Markdown table followed by a row count. Validation
 * happens before any connection is requested, so rejected SQL never reaches the database.
 */
package com.renvanex.gateway.jdbc.service;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * Runs one read-only SQL statement on the tenant's JDBC data source and renders the result as a
 * Markdown table.
 */
@Service
public class JdbcQueryService {

    /**
     * The statement's first word, upper-cased, must be one of these.
     */
    private static final Set<String> READ_ONLY_KEYWORDS =
            Set.of("SELECT", "WITH", "SHOW", "DESC", "DESCRIBE", "EXPLAIN");

    private final JdbcConfigManager jdbcConfigManager;

    public JdbcQueryService(JdbcConfigManager jdbcConfigManager) {
        this.jdbcConfigManager = jdbcConfigManager;
    }

    /**
     * Throws IllegalArgumentException when the SQL is not a single read-only statement, and
     * IllegalStateException when no connection is available or the query fails. apiKey is not
     * used.
     */
    public String executeQuery(String sql, String apiKey, String tenantId) {
        String statementSql = validate(sql);
        int maxRows = jdbcConfigManager.getMaxRows(tenantId);
        int timeoutSeconds = jdbcConfigManager.getQueryTimeoutSeconds(tenantId);

        Connection conn = jdbcConfigManager.getConnection(tenantId);
        if (conn == null) {
            throw new IllegalStateException("JDBC connection unavailable for tenant " + tenantId);
        }
        try (conn) {
            try {
                // Failures are ignored, so a driver that does not support read-only mode still
                // runs the query.
                conn.setReadOnly(true);
            } catch (Exception ignored) {
            }
            try (Statement stmt = conn.createStatement()) {
                // Both limits come from the tenant settings; in JDBC a value of 0 means no limit
                // for either.
                stmt.setMaxRows(maxRows);
                stmt.setQueryTimeout(timeoutSeconds);
                try (ResultSet rs = stmt.executeQuery(statementSql)) {
                    return toMarkdown(rs, maxRows);
                }
            }
        } catch (SQLException e) {
            // Only SQLException is wrapped, and its message is kept as the message of the new
            // exception.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Strips leading comments and one trailing semicolon, then checks that a single read-only
     * statement is left. Returns the statement to run.
     */
    private static String validate(String sql) {
        String s = sql == null ? "" : sql;
        while (true) {
            s = s.strip();
            if (s.startsWith("--")) {
                int end = s.indexOf('\n');
                s = end < 0 ? "" : s.substring(end + 1);
            } else if (s.startsWith("/*")) {
                int end = s.indexOf("*/", 2);
                s = end < 0 ? "" : s.substring(end + 2);
            } else {
                break;
            }
        }
        // Only one trailing semicolon is removed, so "SELECT 1;;" keeps one and is rejected below.
        if (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1);
        }
        // Any remaining semicolon counts, including one inside a string literal or a trailing
        // comment.
        if (s.contains(";")) {
            throw new IllegalArgumentException("only one statement is allowed");
        }
        int end = 0;
        // Reads the leading run of letters as the keyword. "SELECT*FROM t" gives "SELECT", while
        // "(SELECT 1)" gives an empty word and is rejected.
        while (end < s.length() && Character.isLetter(s.charAt(end))) {
            end++;
        }
        if (!READ_ONLY_KEYWORDS.contains(s.substring(0, end).toUpperCase(Locale.ROOT))) {
            throw new IllegalArgumentException(
                    "only read-only statements (SELECT/WITH/SHOW/DESC/EXPLAIN) are allowed");
        }
        return s;
    }

    private static String toMarkdown(ResultSet rs, int maxRows) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int columns = meta.getColumnCount();
        StringBuilder sb = new StringBuilder("|");
        for (int i = 1; i <= columns; i++) {
            sb.append(' ').append(cell(meta.getColumnLabel(i))).append(" |");
        }
        sb.append("\n|");
        for (int i = 1; i <= columns; i++) {
            sb.append(" --- |");
        }
        sb.append('\n');
        int rows = 0;
        while (rs.next()) {
            sb.append('|');
            for (int i = 1; i <= columns; i++) {
                String value = rs.getString(i);
                sb.append(' ').append(value == null ? "NULL" : cell(value)).append(" |");
            }
            sb.append('\n');
            rows++;
        }
        sb.append("\n(").append(rows).append(" rows");
        // Truncation is inferred when the row count equals maxRows, so a result with exactly that
        // many rows is also marked truncated.
        if (maxRows > 0 && rows == maxRows) {
            sb.append(", truncated at ").append(maxRows);
        }
        return sb.append(')').toString();
    }

    private static String cell(String value) {
        // Escapes pipes and turns line breaks into spaces so a value cannot break the table
        // layout.
        return value.replace("|", "\\|").replace('\r', ' ').replace('\n', ' ');
    }
}
