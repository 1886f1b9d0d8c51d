/*
 * Tests the pre-V4 backup and recovery on an H2 file under ./v4rec. The first start migrates the
 * database and writes one backup zip; a row inserted afterwards exists only in the live database.
 * A lock file is then written by hand, and the next start must restore the backup before Flyway
 * runs: the row is gone, the version is back to 4, the lock is removed and a second zip exists.
 * With every zip deleted and the lock present again, start-up must fail. start and deleteTree are
 * public and are also used by H2MaintenanceServiceTest.
 */
package com.renvanex.gateway.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.renvanex.gateway.CanGatewayApplication;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.flywaydb.core.Flyway;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/** On H2: the V4 backup written by the Flyway callback, and the restore on the next start when V4 left its lock. */
public class H2V4RecoveryListenerTest {

    /** Starts the program (no web server) on the H2 file {@code <dir>/data/can-gateway}, CAN at {@code canBase}. */
    public static ConfigurableApplicationContext start(String dir, String canBase, String... more) {
        // Builds Spring command-line arguments: an H2 file URL relative to the working directory,
        // admin settings, and CAN URLs formed by appending /anymetrics and /semantic to canBase.
        // Caller extras are appended last.
        List<String> args = new ArrayList<>(List.of("--spring.datasource.url=jdbc:h2:file:./" + dir + "/data/can-gateway",
                "--spring.datasource.username=sa", "--spring.datasource.password=",
                "--gateway.admin.password=x", "--gateway.admin.secret=test-secret",
                "--can.api.base-url=" + canBase + "/anymetrics", "--can.query.base-url=" + canBase + "/semantic"));
        args.addAll(List.of(more));
        // WebApplicationType.NONE starts the context without a web server, so several instances
        // can run in one JVM without port conflicts.
        return new SpringApplicationBuilder(CanGatewayApplication.class).web(WebApplicationType.NONE)
                .run(args.toArray(String[]::new));
    }

    public static void deleteTree(String dir) throws IOException {
        if (!Files.exists(Path.of(dir))) return;
        try (Stream<Path> s = Files.walk(Path.of(dir))) {
            s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    /**
     * Lists only the top level of the data directory and keeps names like
     * can-gateway-pre-v4-<digits>.zip.
     */
    private static List<Path> backups(Path data) throws IOException {
        try (Stream<Path> s = Files.list(data)) {
            return s.filter(p -> p.getFileName().toString().matches("can-gateway-pre-v4-\\d+\\.zip")).toList();
        }
    }

    @Test
    void v4IsBackedUpAndALeftoverLockRestoresTheBackupBeforeFlyway() throws IOException {
        deleteTree("v4rec");
        Path data = Path.of("v4rec/data");
        Path lock = data.resolve(".v4-in-progress");
        // This row is inserted after the migration, so the backup does not contain it and the
        // count after the restore shows which copy is live.
        try (ConfigurableApplicationContext ctx = start("v4rec", "http://127.0.0.1:9")) {
            ctx.getBean(JdbcTemplate.class).update("INSERT INTO sync_history (tenant_id, trigger_type, status, started_at) "
                    + "VALUES ('v4', 'MANUAL', 'SUCCESS', 1)");
        }
        assertThat(backups(data)).hasSize(1);
        assertThat(lock).doesNotExist();

        // A leftover lock file marks the V4 migration as unfinished.
        Files.writeString(lock, "x");
        try (ConfigurableApplicationContext ctx = start("v4rec", "http://127.0.0.1:9")) {
            assertThat(ctx.getBean(JdbcTemplate.class).queryForObject("SELECT COUNT(*) FROM sync_history", Integer.class)).isZero();
            assertThat(ctx.getBean(Flyway.class).info().current().getVersion().getVersion()).isEqualTo("4");
        }
        assertThat(lock).doesNotExist();
        assertThat(backups(data)).hasSize(2);

        // Once every backup is gone, the same lock must abort start-up instead of letting Flyway
        // run.
        for (Path zip : backups(data)) Files.delete(zip);
        Files.writeString(lock, "x");
        assertThatThrownBy(() -> start("v4rec", "http://127.0.0.1:9")).hasMessageContaining("no backup zip found");
    }
}
