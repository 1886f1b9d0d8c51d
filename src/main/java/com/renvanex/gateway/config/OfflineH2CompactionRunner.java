/*
 * Runs once at startup with order 0, only when the URL is H2 and gateway.h2.maintenance-mode
 * equals offline-compact ignoring case. It compacts through H2MaintenanceService, then closes the
 * connection pool and the application context, so the process does no other work.
 */
package com.renvanex.gateway.config;

import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(0)
@ConditionalOnExpression(
    "#{environment['spring.datasource.url']?.toLowerCase()?.startsWith('jdbc:h2:') and "
        + "  'offline-compact'.equalsIgnoreCase(environment['gateway.h2.maintenance-mode'])}")
public class OfflineH2CompactionRunner implements ApplicationRunner {

  private final H2MaintenanceService maintenanceService;
  private final DataSource dataSource;
  private final ConfigurableApplicationContext context;

  public OfflineH2CompactionRunner(
      H2MaintenanceService maintenanceService,
      DataSource dataSource,
      ConfigurableApplicationContext context) {
    this.maintenanceService = maintenanceService;
    this.dataSource = dataSource;
    this.context = context;
  }

  @Override
  public void run(ApplicationArguments args) {
    maintenanceService.runOfflineCompaction();
    // Only a HikariDataSource is closed here. The pool is shut before the context, so its
    // connections, already ended by SHUTDOWN COMPACT, are released first.
    if (dataSource instanceof HikariDataSource hds) {
      hds.close();
    }
    context.close();
  }
}
