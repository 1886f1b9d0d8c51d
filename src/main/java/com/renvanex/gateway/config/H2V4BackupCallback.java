package com.renvanex.gateway.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.callback.Callback;
import org.flywaydb.core.api.callback.Context;
import org.flywaydb.core.api.callback.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flyway {@link Callback} that adds two seams to the V4 migration:
 *
 * <ul>
 *   <li><b>BEFORE_EACH_MIGRATE</b>：当 Flyway 即将迁移 version == 4 时，
 *       执行 {@code BACKUP TO <dataDir>/can-gateway-pre-v4-{epochMillis}.zip}
 *       并写一个 {@code .v4-in-progress} 锁文件。BACKUP 失败 →
 *       抛 {@link org.flywaydb.core.api.FlywayException}（阻塞迁移，避免无备份裸奔）。</li>
 *   <li><b>AFTER_EACH_MIGRATE</b>：迁移成功 → 删锁文件。若锁仍在，
 *       下次启动由 {@link H2V4RecoveryListener} 从备份恢复。</li>
 * </ul>
 *
 * <p>仅作用于 H2 文件模式；其他数据库跳过。</p>
 */
public class H2V4BackupCallback implements Callback {

  private static final Logger log = LoggerFactory.getLogger(H2V4BackupCallback.class);

  /** v4 migration 锁文件名（同 {@link H2V4RecoveryListener}）. */
  public static final String LOCK_FILE_NAME = ".v4-in-progress";

  private static final String TARGET_VERSION = "4";

  /**
   * Group 1 is the path up to the first ';', and settings after it are ignored. For example,
   * "jdbc:h2:file:./data/gw;AUTO_SERVER=TRUE" gives "./data/gw". The "file:" prefix is optional
   * in H2 URLs; in-memory and remote forms are not local files and do not match.
   * H2V4RecoveryListener uses this pattern too.
   */
  static final Pattern H2_FILE_URL = Pattern.compile("jdbc:h2:(?:file:)?(?!mem:|tcp:|ssl:)([^;]+)(;.*)?");

  @Override
  public boolean supports(Event event, Context context) {
    // Only these two events are handled. A V4 that fails never reaches AFTER_EACH_MIGRATE, so its
    // lock stays for the recovery listener.
    return event == Event.BEFORE_EACH_MIGRATE || event == Event.AFTER_EACH_MIGRATE;
  }

  @Override
  public boolean canHandleInTransaction(Event event, Context context) {
    // Flyway calls this outside the migration transaction, so the backup and file writes do not
    // depend on that transaction's outcome.
    return false;
  }

  @Override
  public void handle(Event event, Context context) {
    MigrationInfo info = context.getMigrationInfo();
    // Migrations without a version are ignored.
    if (info == null || info.getVersion() == null) {
      return;
    }
    if (!TARGET_VERSION.equals(info.getVersion().getVersion())) {
      return;
    }
    Connection conn = context.getConnection();
    // The prefix test here is case-sensitive, unlike DbVendor. In-memory H2 and non-H2 databases
    // get neither a backup nor a lock.
    if (!isH2Persistent(conn)) {
      return;
    }
    Path dataDir = resolveDataDir(conn);
    if (event == Event.BEFORE_EACH_MIGRATE) {
      backupAndLock(conn, dataDir);
    } else if (event == Event.AFTER_EACH_MIGRATE) {
      removeLock(dataDir);
    }
  }

  @Override
  public String getCallbackName() {
    return "H2V4BackupCallback";
  }

  private void backupAndLock(Connection conn, Path dataDir) {
    try {
      Files.createDirectories(dataDir);
      String zipPath =
          dataDir.resolve("can-gateway-pre-v4-" + Instant.now().toEpochMilli() + ".zip").toString();
      try (Statement stmt = conn.createStatement()) {
        // Single quotes are doubled so the path stays one SQL string literal.
        stmt.execute("BACKUP TO '" + zipPath.replace("'", "''") + "'");
        log.info("V4 H2 BACKUP written to {}", zipPath);
      }
      // The lock is written only after the BACKUP succeeds, so a lock always has a zip beside it.
      // Any failure throws before V4 runs.
      Files.writeString(dataDir.resolve(LOCK_FILE_NAME), Instant.now().toString());
    } catch (Exception e) {
      throw new FlywayException(
          "V4 BACKUP failed, aborting before any schema change: " + e.getMessage(), e);
    }
  }

  private void removeLock(Path dataDir) {
    try {
      // A failed delete is only logged. The next start will then restore the pre-V4 backup even
      // though V4 completed.
      Files.deleteIfExists(dataDir.resolve(LOCK_FILE_NAME));
      log.info("V4 H2 lock removed");
    } catch (Exception e) {
      log.warn("V4 lock removal failed (non-fatal): {}", e.getMessage());
    }
  }

  private static boolean isH2Persistent(Connection conn) {
    try {
      String url = conn.getMetaData().getURL();
      return url != null && H2_FILE_URL.matcher(url).matches();
    } catch (SQLException e) {
      return false;
    }
  }

  private static Path resolveDataDir(Connection conn) {
    // The system property wins over the URL. H2V4RecoveryListener derives the directory from the
    // URL alone, so the two agree only if this property is unset or names that same directory.
    String override = System.getProperty("can.gateway.h2.dataDir");
    if (override != null) {
      return Paths.get(override);
    }
    try {
      String url = conn.getMetaData().getURL();
      if (url != null) {
        Matcher m = H2_FILE_URL.matcher(url);
        if (m.matches()) {
          Path dbPath = Paths.get(m.group(1));
          Path parent = dbPath.getParent();
          // A bare name such as "gw" has no parent and maps to ".".
          return parent != null ? parent : Paths.get(".");
        }
      }
    } catch (SQLException ignored) {
      // fall through
    }
    // Used when the URL cannot be read or is not a file URL.
    return Paths.get("data");
  }
}
