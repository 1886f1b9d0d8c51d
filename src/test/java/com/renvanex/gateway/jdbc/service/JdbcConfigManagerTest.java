/*
 * Drives idle JDBC pool eviction for one tenant. A query creates its pool, and eviction leaves a
 * fresh pool alone. A backdated last access makes eviction remove and close the pool, and the next
 * query builds a new one.
 */
package com.renvanex.gateway.jdbc.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.renvanex.gateway.GatewayTestSupport;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/** Idle JDBC pool eviction (the 5-minute job, called on the bean). */
class JdbcConfigManagerTest extends GatewayTestSupport {

    @Autowired
    JdbcConfigManager manager;

    @Test
    void aPoolIdleOverHalfAnHourIsClosedAndTheNextQueryBuildsANewOne() {
        syncedTenant("t1");
        Map<String, String> count = Map.of("sql", "SELECT COUNT(*) AS n FROM demo_orders");
        assertThat(userCall("t1", "POST", "/api/jdbc/query", count).body()).endsWith("(1 rows)");
        // Reads the manager's private pool map by reflection, so the test can hold the same entry
        // across eviction runs.
        Map<?, ?> pools = (Map<?, ?>) ReflectionTestUtils.getField(ReflectionTestUtils.getField(manager, "poolRegistry"), "pools");
        Object entry = pools.get("t1");

        manager.evictIdlePools();
        assertThat(pools.get("t1")).isSameAs(entry);
        // Setting it 31 minutes back puts the entry just past the half-hour idle limit the test
        // name states.
        ReflectionTestUtils.setField(entry, "lastAccess", System.currentTimeMillis() - 31 * 60_000L);
        manager.evictIdlePools();
        assertThat(pools.containsKey("t1")).isFalse();
        assertThat(((HikariDataSource) ReflectionTestUtils.getField(entry, "ds")).isClosed()).isTrue();

        assertThat(userCall("t1", "POST", "/api/jdbc/query", count).body()).endsWith("(1 rows)");
        // The new entry must be a different object, so the closed pool is not reused.
        assertThat(pools.get("t1")).isNotNull().isNotSameAs(entry);
    }
}
