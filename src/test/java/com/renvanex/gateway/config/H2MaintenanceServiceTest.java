/*
 * Exercises the two H2 compaction paths of H2MaintenanceService. The online test sets a non-zero
 * RETENTION_TIME, calls the job directly on the injected bean and reads the setting back from
 * INFORMATION_SCHEMA. The offline test opens a separate H2 file under ./offc, fills it with bulky
 * rows and deletes most of them. It then starts the program in offline-compact mode and checks
 * that the context has stopped, the file is under half its size and the surviving row is intact.
 */
package com.renvanex.gateway.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.renvanex.gateway.GatewayTestSupport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** H2 compaction: the daily online job (called on the bean) and the offline-compact mode that compacts and stops. */
class H2MaintenanceServiceTest extends GatewayTestSupport {

    @Autowired
    H2MaintenanceService maintenance;
    @Autowired
    JdbcTemplate jdbc;

    @Test
    void onlineCompactionDropsTheRetentionTime() {
        // Starting from a non-zero value makes the later "0" prove that the job changed the
        // setting.
        jdbc.execute("SET RETENTION_TIME 45000");
        maintenance.runOnlineCompaction();
        assertThat(jdbc.queryForList("SELECT SETTING_VALUE FROM INFORMATION_SCHEMA.SETTINGS "
                + "WHERE SETTING_NAME = 'RETENTION_TIME'", String.class)).containsOnly("0");
    }

    @Test
    void offlineCompactModeCompactsTheFileAndStopsTheProgram() throws IOException {
        // Clears the offc directory so the size comparison starts from a fresh file.
        H2V4RecoveryListenerTest.deleteTree("offc");
        try (ConfigurableApplicationContext ctx = H2V4RecoveryListenerTest.start("offc", "http://127.0.0.1:9")) {
            JdbcTemplate j = ctx.getBean(JdbcTemplate.class);
            // Inserts 3000 rows with started_at running from 1 to 3000 and a 2000-character
            // error_message each, so the file grows by several megabytes.
            j.update("INSERT INTO sync_history (tenant_id, trigger_type, status, started_at, error_message) "
                    + "SELECT 'offc', 'MANUAL', 'FAILED', X, REPEAT('x', 2000) FROM SYSTEM_RANGE(1, 3000)");
            // Leaves only the row with started_at = 1. The file keeps its size until it is
            // compacted.
            j.update("DELETE FROM sync_history WHERE tenant_id = 'offc' AND started_at > 1");
        }
        Path file = Path.of("offc/data/can-gateway.mv.db");
        // Measured after the first context has closed, so the file is no longer in use.
        long before = Files.size(file);
        // The returned context is expected to be inactive already, because this mode stops the
        // program after compacting.
        ConfigurableApplicationContext ctx = H2V4RecoveryListenerTest.start("offc", "http://127.0.0.1:9",
                "--gateway.h2.maintenance-mode=offline-compact");
        assertThat(ctx.isActive()).isFalse();
        assertThat(Files.size(file)).isLessThan(before / 2);
        // Opens the file directly because no context is running. SHUTDOWN closes the database so
        // the file is released.
        JdbcTemplate after = new JdbcTemplate(new DriverManagerDataSource("jdbc:h2:file:./offc/data/can-gateway", "sa", ""));
        assertThat(after.queryForObject("SELECT COUNT(*) FROM sync_history WHERE tenant_id = 'offc'", Integer.class)).isEqualTo(1);
        after.execute("SHUTDOWN");
    }
}
