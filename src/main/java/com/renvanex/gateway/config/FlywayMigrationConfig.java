package com.renvanex.gateway.config;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.callback.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.flyway.FlywayMigrationStrategy;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Flyway migration flow and V4 retrofit.
 *
 * <p>Two responsibilities:
 *
 * <ol>
 *   <li><b>{@link #gatewayMigrationStrategy}</b> — high-level migrate flow:
 *       runs the pre-Flyway {@code data_theme_metrics} column rename, then
 *       the legacy V4 history fixup, then {@code flyway.migrate()}, then
 *       the {@code can_key_usage → can_auth_usage} merge.</li>
 *   <li><b>{@link H2V4BackupCallback}</b> — the runtime BACKUP+lock for V4,
 *       exposed as a Flyway callback bean.</li>
 * </ol>
 */
@Configuration
public class FlywayMigrationConfig {

    private static final Logger log = LoggerFactory.getLogger(FlywayMigrationConfig.class);

    @Bean
    public FlywayMigrationStrategy gatewayMigrationStrategy(H2LegacyMigrator legacy) {
        // Order matters. The column rename and the V4 history fixup must run before migrate(), and
        // the usage merge runs after it. Any step that fails stops the rest.
        return flyway -> {
            try {
                // Pre-rename data_theme_metrics.metric_code → metric_name (SQL ALTER).
                legacy.preFlywayRenameDataThemeColumn();
                // Fix up older databases where a transient cycle had already
                // recorded V4 as type=JDBC; rewrite to SQL + run repair() so
                // the next migrate sees a consistent state.
                fixupLegacyV4JavaMigration(flyway);
                flyway.migrate();
                // Post-migrate can_key_usage → can_auth_usage merge.
                legacy.postFlywayMergeCanKeyUsage();
            } catch (SQLException e) {
                // SQLException is checked and the lambda cannot throw it, so it is wrapped.
                // Startup then fails instead of running with a partly migrated schema.
                throw new IllegalStateException("Failed to run gateway migration strategy", e);
            }
        };
    }

    /** V4 callback bean (BACKUP + lock). */
    @Bean
    public Callback h2V4BackupCallback() {
        return new H2V4BackupCallback();
    }

    /**
     * One-shot retrofit for V4: if a previous run already recorded V4
     * as type=JDBC, rewrite it to type=SQL so Flyway's checksum matrix
     * doesn&rsquo;t flag "applied to database but not found locally". After
     * the rewrite {@link Flyway#repair()} aligns the checksum to the
     * on-disk script.
     */
    static void fixupLegacyV4JavaMigration(Flyway flyway) {
        // The flag is set inside the try, so repair() runs only after this connection is closed.
        boolean rewritten;
        try (Connection c = flyway.getConfiguration().getDataSource().getConnection();
                Statement s = c.createStatement()) {
            // Identifiers are double-quoted, so their case must match the history table exactly.
            // The WHERE clause picks only a V4 row still typed JDBC, so a second run updates
            // nothing and skips repair().
            int updated = s.executeUpdate(
                    "UPDATE \"flyway_schema_history\" "
                            + "SET \"type\" = 'SQL', \"script\" = 'V4__cip_jdbc_schema.sql' "
                            + "WHERE \"version\" = '4' AND \"type\" = 'JDBC'");
            rewritten = updated > 0;
        } catch (SQLException e) {
            // schema_history might not exist yet on a fresh DB; that's fine.
            return;
        }
        if (rewritten) {
            log.info("Rewrote legacy V4 schema_history row from JDBC to SQL; running repair() to align checksum");
            // repair() runs only when a row was actually rewritten, never on a fresh or
            // already-fixed database.
            flyway.repair();
        }
    }
}
