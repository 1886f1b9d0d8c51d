package com.renvanex.gateway.config;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * H2-only normalisation hooks run around the Flyway migration.
 *
 * <p>Two responsibilities:
 *
 * <ol>
 *   <li><b>Pre-Flyway rename</b>:
 *       {@code data_theme_metrics.metric_code → metric_name VARCHAR(256)}.</li>
 *   <li><b>Post-Flyway merge</b>:
 *       copies rows from {@code can_key_usage} into {@code can_auth_usage}
 *       when the legacy table still exists.</li>
 * </ol>
 *
 * <p>Both methods are no-ops on non-H2 databases and use raw datasource
 * connections only.</p>
 */
@Component
public class H2LegacyMigrator {

    private static final Logger log = LoggerFactory.getLogger(H2LegacyMigrator.class);

    /**
     * Only the raw DataSource is held. Each hook opens its own connection, plus one more for the
     * vendor check.
     */
    private final DataSource dataSource;

    public H2LegacyMigrator(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Rename
     * {@code data_theme_metrics.metric_code → metric_name} (idempotent).
     *
     * <p>Uses raw datasource connections only.</p>
     */
    public void preFlywayRenameDataThemeColumn() throws SQLException {
        if (!DbVendor.isH2(dataSource)) {
            return;
        }
        try (Connection c = dataSource.getConnection();
                Statement s = c.createStatement()) {
            boolean oldColumn = false;
            // Names are upper case because H2 stores unquoted identifiers that way. No schema
            // filter is applied, so a matching column in any schema counts.
            try (ResultSet rs = s.executeQuery("SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS "
                    + "WHERE TABLE_NAME='DATA_THEME_METRICS' AND COLUMN_NAME='METRIC_CODE'")) {
                oldColumn = rs.next();
            }
            // A missing METRIC_CODE column means there is nothing to rename, which makes repeated
            // startups a no-op.
            if (!oldColumn) {
                return;
            }
            // The rename must come first, because the type change below names metric_name.
            s.execute("ALTER TABLE data_theme_metrics ALTER COLUMN metric_code RENAME TO metric_name");
            s.execute("ALTER TABLE data_theme_metrics ALTER COLUMN metric_name SET DATA TYPE VARCHAR(256)");
            log.info("Renamed data_theme_metrics.metric_code → metric_name (legacy fixup)");
        }
    }

    /**
     * Copy from
     * {@code can_key_usage → can_auth_usage}.
     *
     * <p>Checks {@code INFORMATION_SCHEMA.TABLES} for {@code CAN_KEY_USAGE}
     * before copying. Idempotent: rows already present in
     * {@code can_auth_usage} are skipped.</p>
     */
    public void postFlywayMergeCanKeyUsage() throws SQLException {
        if (!DbVendor.isH2(dataSource)) {
            return;
        }
        try (Connection c = dataSource.getConnection();
                Statement s = c.createStatement()) {
            boolean legacy = false;
            // The upper-case literal matches how H2 stores the unquoted name can_key_usage.
            try (ResultSet rs = s.executeQuery("SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME='CAN_KEY_USAGE'")) {
                legacy = rs.next();
            }
            if (!legacy) {
                return;
            }
            // Every copied row gets auth_type 'APIKEY', and can_api_key maps to auth_value. The
            // NOT EXISTS check on (auth_type, tenant_id, auth_value) makes reruns insert nothing.
            // The legacy table is kept, so this check runs on every start.
            int copied = s.executeUpdate("INSERT INTO can_auth_usage ("
                    + "auth_type, tenant_id, auth_value, name, "
                    + "call_count, last_used_at, first_seen_at"
                    + ") SELECT 'APIKEY', src.tenant_id, src.can_api_key, src.name, "
                    + "       src.call_count, src.last_used_at, src.first_seen_at "
                    + "FROM can_key_usage src "
                    + "WHERE NOT EXISTS ("
                    + "    SELECT 1 FROM can_auth_usage dst "
                    + "    WHERE dst.auth_type='APIKEY' "
                    + "      AND dst.tenant_id=src.tenant_id "
                    + "      AND dst.auth_value=src.can_api_key"
                    + ")");
            if (copied > 0) {
                log.info("Merged {} legacy can_key_usage rows into can_auth_usage", copied);
            }
        }
    }
}
