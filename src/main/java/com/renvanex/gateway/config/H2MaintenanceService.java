/*
 * Runs H2 compaction in two modes, and the bean exists only when spring.datasource.url starts with
 * jdbc:h2: in any letter case. The scheduled online pass checks GatewayProperties.H2, sets
 * RETENTION_TIME to 0 and forces CHECKPOINT SYNC while the database stays open. The offline pass
 * ends with SHUTDOWN COMPACT and is called by OfflineH2CompactionRunner at startup.
 */
package com.renvanex.gateway.config;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnExpression("#{environment['spring.datasource.url']?.toLowerCase()?.startsWith('jdbc:h2:')}")
public class H2MaintenanceService {

  private static final Logger log = LoggerFactory.getLogger(H2MaintenanceService.class);

  private final JdbcTemplate jdbcTemplate;
  private final GatewayProperties gatewayProperties;
  private final DataSource dataSource;

  public H2MaintenanceService(
      JdbcTemplate jdbcTemplate, GatewayProperties gatewayProperties, DataSource dataSource) {
    this.jdbcTemplate = jdbcTemplate;
    this.gatewayProperties = gatewayProperties;
    this.dataSource = dataSource;
  }

  /**
   * Defaults to 03:00:00 every day; gateway.h2.online-compact-cron overrides it.
   */
  @Scheduled(cron = "${gateway.h2.online-compact-cron:0 0 3 * * *}")
  public void runOnlineCompaction() {
    GatewayProperties.H2 h2 = gatewayProperties.getH2();
    // Skips when online compaction is disabled, or when offline-compact mode is set and the
    // startup runner compacts instead.
    if (!h2.isOnlineCompactEnabled() || h2.isOfflineCompactMode()) {
      return;
    }
    String url = connectionUrl();
    try {
      jdbcTemplate.execute("SET RETENTION_TIME 0");
      jdbcTemplate.execute("CHECKPOINT SYNC");
      log.info("Completed H2 retention cleanup and checkpoint for {}", url);
    } catch (Exception e) {
      log.warn("H2 retention cleanup failed for {}: {}", url, e.getMessage());
    }
  }

  /**
   * Unlike the online pass, exceptions propagate here. SHUTDOWN COMPACT closes the database,
   * leaving pooled connections unusable afterwards.
   */
  public void runOfflineCompaction() {
    String url = connectionUrl();
    log.info("Starting offline H2 compaction (URL={})", url);
    jdbcTemplate.execute("SET RETENTION_TIME 0");
    jdbcTemplate.execute("SHUTDOWN COMPACT");
    log.info("Offline H2 compaction completed (URL={})", url);
  }

  /**
   * The URL is used only in log messages; a failed connection yields "(unknown)" instead of an
   * exception.
   */
  private String connectionUrl() {
    try (Connection c = dataSource.getConnection()) {
      return c.getMetaData().getURL();
    } catch (SQLException e) {
      return "(unknown)";
    }
  }
}
