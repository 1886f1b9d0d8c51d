/*
 * Starts the application twice on one H2 file to check restart handling. The first run syncs
 * tenant t1 and leaves an unfinished RUNNING row. The second run gets an unreachable CAN address.
 * It must answer search from stored data, mark that row FAILED and log a failed STARTUP sync. A
 * new tenant then gets a SCHEDULED sync from a direct tick call.
 */
package com.renvanex.gateway.metric.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.renvanex.gateway.GatewayTestSupport;
import com.renvanex.gateway.config.H2V4RecoveryListenerTest;
import com.renvanex.gateway.metric.model.MetricInfo;
import com.renvanex.gateway.scheduler.model.SyncHistoryRecord;
import com.renvanex.gateway.scheduler.repository.SyncHistoryRepository;
import com.renvanex.gateway.tenant.service.TenantService;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A restart: stored sync data answers before CAN does and an interrupted RUNNING row becomes FAILED;
 * The scheduled sync (its 60 s tick called on the bean). Own H2 file, own program runs.
 */
class MetricCacheServiceTest extends GatewayTestSupport {

    @Value("${can.api.base-url}")
    String canApi;

    @Test
    void aRestartServesStoredDataFailsOrphanRowsAndThenSyncsOnSchedule() throws IOException {
        // Starting from an empty j41 directory keeps rows from earlier runs out of the history
        // assertions.
        H2V4RecoveryListenerTest.deleteTree("j41");
        String can = canApi.replace("/anymetrics", "");
        try (ConfigurableApplicationContext ctx = H2V4RecoveryListenerTest.start("j41", can)) {
            ctx.getBean(TenantService.class).createTenant("t1", "T1", "APIKEY", "t1-service-key", null,
                    null, null, null, false, false, false, null);
            assertThat(ctx.getBean(MetricCacheService.class).syncTenant("t1").success()).isTrue();
            // Leaves a RUNNING row with no finish time, as a sync killed mid-run would.
            ctx.getBean(JdbcTemplate.class).update("INSERT INTO sync_history (tenant_id, trigger_type, status, started_at) "
                    + "VALUES ('t1', 'MANUAL', 'RUNNING', 1)");
        }
        // Port 9 on localhost gives a CAN address that cannot answer, so any search hit must come
        // from stored data.
        try (ConfigurableApplicationContext ctx = H2V4RecoveryListenerTest.start("j41", "http://127.0.0.1:9")) {
            assertThat(ctx.getBean(MetricSearchService.class).search("t1", "gmv", 5))
                    .extracting(MetricInfo::metricName).contains("gmv");
            MetricCacheService cache = ctx.getBean(MetricCacheService.class);
            // Waits at most about ten seconds (100 polls of 100 ms) for the startup refresh before
            // reading history.
            for (int i = 0; i < 100 && !cache.isFirstRefreshDone(); i++) sleep(100);
            SyncHistoryRepository history = ctx.getBean(SyncHistoryRepository.class);
            // Newest first: the startup sync failed against the dead address, the orphan MANUAL
            // row was turned FAILED, and the first run's sync stays SUCCESS.
            assertThat(history.findByTenant("t1", 10)).extracting(SyncHistoryRecord::trigger, SyncHistoryRecord::status)
                    .containsExactly(tuple("STARTUP", "FAILED"), tuple("MANUAL", "FAILED"), tuple("MANUAL", "SUCCESS"));
            assertThat(history.findByTenant("t1", 10).get(1).errorMessage()).isEqualTo("Interrupted by restart");

            ctx.getBean(TenantService.class).createTenant("t9", "T9", "APIKEY", "k", null,
                    60000L, null, null, false, false, false, null);
            // Calls the 60-second tick by hand. The new t9 gets a SCHEDULED row, while t1's newest
            // row is still the STARTUP one.
            cache.scheduledRefresh();
            assertThat(history.findByTenant("t9", 10)).extracting(SyncHistoryRecord::trigger).containsExactly("SCHEDULED");
            assertThat(history.findByTenant("t1", 10).get(0).trigger()).isEqualTo("STARTUP");
        }
    }
}
