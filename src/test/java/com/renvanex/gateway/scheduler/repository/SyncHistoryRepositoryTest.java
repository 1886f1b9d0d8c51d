/*
 * Tests SyncHistoryRepository directly against the database. It covers running rows, the three
 * finish paths, the restart reset, the latest-success lookup, history trimming with deltas, and
 * per-tenant deletion. Each test builds its tenant id from System.nanoTime() and deletes its rows
 * at the end, so runs do not see each other's history.
 */
package com.renvanex.gateway.scheduler.repository;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.renvanex.gateway.GatewayTestSupport;
import com.renvanex.gateway.scheduler.model.ResourceType;
import com.renvanex.gateway.scheduler.model.SyncChangeType;
import com.renvanex.gateway.scheduler.model.SyncFailureStage;
import com.renvanex.gateway.scheduler.model.SyncHistoryDelta;
import com.renvanex.gateway.scheduler.model.SyncHistoryRecord;
import com.renvanex.gateway.scheduler.model.SyncTrigger;
import com.renvanex.gateway.scheduler.repository.SyncHistoryRepository.DeltaEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The sync_history rules that manual sync, restart and scheduled sync rest on. */
class SyncHistoryRepositoryTest extends GatewayTestSupport {

    @Autowired
    SyncHistoryRepository repo;

    @Test
    void finishUpdatesByIdWhateverTheStatusAndOnlySuccessesArePrevious() {
        String t = "shr-" + System.nanoTime();
        long a = repo.insertRunning(t, SyncTrigger.MANUAL, 1000);
        // A RUNNING row is not a success, so no previous success exists yet.
        assertThat(repo.findLatestSuccessId(t)).isNull();
        // The restart reset turns row a into FAILED with the restart message.
        repo.resetRunningToFailed();
        assertThat(repo.findById(a)).extracting(SyncHistoryRecord::status, SyncHistoryRecord::errorMessage)
                .containsExactly("FAILED", "Interrupted by restart");

        // Finishing by id still works on the now-FAILED row. The status goes back to SUCCESS, the
        // error is cleared, and the JSON stats are parsed per resource.
        repo.finishSuccess(a, 1000, 1500, null, "{\"METRIC\":{\"total\":3,\"added\":1,\"removed\":0,\"updated\":0}}");
        SyncHistoryRecord ok = repo.findById(a);
        // durationMs is finish minus start: 1500 - 1000 = 500. The trigger given to insertRunning
        // is kept.
        assertThat(ok).extracting(SyncHistoryRecord::status, SyncHistoryRecord::errorMessage, SyncHistoryRecord::finishedAt,
                SyncHistoryRecord::durationMs, SyncHistoryRecord::trigger).containsExactly("SUCCESS", null, 1500L, 500L, "MANUAL");
        assertThat(ok.resourceStats().get("METRIC").added()).isEqualTo(1);

        long b = repo.insertRunning(t, SyncTrigger.SCHEDULED, 2000);
        // A partial success records the failing stage and message and links back to a as its
        // previous success.
        repo.finishPartialSuccess(b, 2000, 2600, a, SyncFailureStage.FETCH_DIMENSIONS, "1/2 dimension batches failed: x", null);
        long c = repo.insertRunning(t, SyncTrigger.STARTUP, 3000);
        repo.finishFailed(c, 3000, 3100, null, "boom");
        // b, a PARTIAL_SUCCESS, counts as the latest success; the newer FAILED row c does not.
        assertThat(repo.findLatestSuccessId(t)).isEqualTo(b);
        assertThat(repo.findByTenant(t, 10)).extracting(SyncHistoryRecord::id, SyncHistoryRecord::status,
                SyncHistoryRecord::failureStage, SyncHistoryRecord::prevSuccessId, SyncHistoryRecord::errorMessage)
                .containsExactly(tuple(c, "FAILED", null, null, "boom"),
                        tuple(b, "PARTIAL_SUCCESS", "FETCH_DIMENSIONS", a, "1/2 dimension batches failed: x"),
                        tuple(a, "SUCCESS", null, null, null));
        // A null stats argument reads back as an empty map, and an unknown id gives null.
        assertThat(repo.findById(c).resourceStats()).isEmpty();
        assertThat(repo.findById(-1)).isNull();
        repo.deleteByTenantId(t);
    }

    @Test
    void trimKeepsTheNewestRowsWithTheirDeltasAndDeleteClearsOnlyThatTenant() {
        String t = "shr-" + System.nanoTime();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Five rows for one tenant with started_at 0 to 4, each with one METRIC and one
            // DIMENSION delta.
            long id = repo.insertRunning(t, SyncTrigger.MANUAL, i);
            repo.insertDeltas(id, List.of(new DeltaEntry(SyncChangeType.REMOVED, "b" + i, "B", "ATOMIC", null, ResourceType.METRIC),
                    new DeltaEntry(SyncChangeType.UPDATED, "a" + i, "A", "VARCHAR", "s", ResourceType.DIMENSION)));
            ids.add(id);
        }
        // A second tenant whose id only extends t checks that deleting t does not reach it through
        // the shared prefix.
        long other = repo.insertRunning(t + "x", SyncTrigger.MANUAL, 0);
        repo.insertDeltas(other, List.of(new DeltaEntry(SyncChangeType.ADDED, "m", "M", "ATOMIC", null, ResourceType.METRIC)));
        // An empty delta list adds nothing, so other still has exactly one delta.
        repo.insertDeltas(other, List.of());

        // Keeping 3 of the 5 rows drops the two oldest, ids 0 and 1, together with their deltas.
        repo.trimHistory(t, 3);
        assertThat(repo.findByTenant(t, 10)).extracting(SyncHistoryRecord::id).containsExactly(ids.get(4), ids.get(3), ids.get(2));
        assertThat(repo.findDeltas(ids.get(1))).isEmpty();
        assertThat(repo.findDeltas(ids.get(2))).extracting(SyncHistoryDelta::historyId, SyncHistoryDelta::resourceType,
                SyncHistoryDelta::changeType, SyncHistoryDelta::name, SyncHistoryDelta::type, SyncHistoryDelta::summary)
                .containsExactly(tuple(ids.get(2), "METRIC", "REMOVED", "b2", "ATOMIC", null),
                        tuple(ids.get(2), "DIMENSION", "UPDATED", "a2", "VARCHAR", "s"));
        // A keep count above the row count removes nothing.
        repo.trimHistory(t, 5);
        assertThat(repo.findByTenant(t, 10)).hasSize(3);

        // Deleting the tenant also removes its deltas but leaves the other tenant's delta.
        repo.deleteByTenantId(t);
        assertThat(repo.findByTenant(t, 10)).isEmpty();
        assertThat(repo.findDeltas(ids.get(4))).isEmpty();
        assertThat(repo.findDeltas(other)).hasSize(1);
        repo.deleteByTenantId(t + "x");
    }
}
