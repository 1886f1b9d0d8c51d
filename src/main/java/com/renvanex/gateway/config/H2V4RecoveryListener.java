package com.renvanex.gateway.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.stream.Stream;

import org.h2.tools.Restore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ConfigurableBootstrapContext;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * V4 migration 失败后的自恢复 listener.
 *
 * <ul>
 *   <li>在 {@code environmentPrepared} 阶段（Spring 读完配置、Flyway 尚未运行）
 *       检查数据目录下的 {@code .v4-in-progress} 锁文件</li>
 *   <li>锁存在 ⇒ 找到最新的 {@code can-gateway-pre-v4-*.zip} 备份 → 用 H2
 *       {@link Restore} 工具恢复到备份时的状态</li>
 *   <li>恢复成功后删除锁文件</li>
 * </ul>
 *
 * <p>非 H2 文件模式（PG / H2 in-memory）跳过。</p>
 *
 * <p>fail-fast：若检测到锁但没找到备份文件，无法安全恢复 ⇒ 抛
 * {@link IllegalStateException}，需要人工处理。</p>
 */
public class H2V4RecoveryListener implements SpringApplicationRunListener {

  private static final Logger log = LoggerFactory.getLogger(H2V4RecoveryListener.class);

  /**
   * Spring creates run listeners through this (app, args) constructor.
   */
  public H2V4RecoveryListener(SpringApplication app, String[] args) {
    /* required by SpringApplicationRunListener constructor signature */
  }

  public H2V4RecoveryListener() {
    /* no-op default; Spring calls the (app, args) ctor */
  }

  @Override
  public void environmentPrepared(
      ConfigurableBootstrapContext bootstrapContext, ConfigurableEnvironment environment) {
    // This runs before the context and DataSource exist, so no pool holds the database files
    // during the restore.
    restoreIfNeeded(environment);
  }

  public void restoreIfNeeded(ConfigurableEnvironment env) {
    String url = env.getProperty("spring.datasource.url");
    if (url == null) {
      return;
    }
    // The callback's pattern, so both derive the same data directory.
    Matcher m = H2V4BackupCallback.H2_FILE_URL.matcher(url);
    if (!m.matches()) {
      return;
    }
    Path fullPath = Paths.get(m.group(1));
    // For example, "./data/can-gateway" gives dataDir "./data" and dbName "can-gateway".
    Path dataDir = fullPath.getParent() != null ? fullPath.getParent() : Paths.get(".");
    String dbName = fullPath.getFileName().toString();
    Path lock = dataDir.resolve(H2V4BackupCallback.LOCK_FILE_NAME);
    if (!Files.exists(lock)) {
      return;
    }
    Optional<Path> zip = findLatestBackup(dataDir);
    if (zip.isEmpty()) {
      throw new IllegalStateException(
          "V4 lock file exists at "
              + lock
              + " but no backup zip found — manual intervention required");
    }
    try {
      // The lock is deleted only after Restore returns, so a failed restore leaves the lock for
      // the next start.
      Restore.execute(zip.get().toString(), dataDir.toString(), dbName);
      Files.delete(lock);
      log.warn("V4 migration failed previously, restored from {}", zip.get());
    } catch (Exception e) {
      throw new IllegalStateException("V4 H2 restore failed from " + zip.get(), e);
    }
  }

  private Optional<Path> findLatestBackup(Path dataDir) {
    try (Stream<Path> stream = Files.list(dataDir)) {
      return stream
          .filter(p -> p.getFileName().toString().startsWith("can-gateway-pre-v4-"))
          .filter(p -> p.getFileName().toString().endsWith(".zip"))
          .max(Comparator.comparing(Path::getFileName));
    } catch (Exception e) {
      // An unreadable directory counts as having no backup, which leads to the
      // IllegalStateException above.
      return Optional.empty();
    }
  }
}
