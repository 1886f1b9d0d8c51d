/*
 * Stores and reads per-tenant snapshots of metrics and their dimensions in the metrics and
 * dimensions tables, both keyed by tenant_id, through JdbcTemplate. Writes replace everything:
 * replaceAllForTenant deletes a tenant's rows and inserts the new ones in one transaction, and can
 * leave dimensions untouched. Reads map rows into records. Dimension sample values are stored as a
 * JSON array string, written and parsed by a private Jackson ObjectMapper. The single timestamp
 * stamped on each write run is what getSyncedAt later reports as the tenant's last sync time.
 */
package com.renvanex.gateway.metric.repository;

import com.renvanex.gateway.dimension.model.DimensionInfo;
import com.renvanex.gateway.metric.model.MetricIndex;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class MetricRepository {

    private static final Logger log = LoggerFactory.getLogger(MetricRepository.class);

    private final JdbcTemplate jdbc;
    /**
     * Used only to convert sample_values lists to and from JSON text.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public MetricRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * One metrics row. syncedAt is the epoch-millisecond time of the replaceAllForTenant call that
     * wrote it.
     */
    public record PersistedMetric(
            String code,
            String metricName,
            String displayName,
            String description,
            String type,
            String unit,
            String owner,
            String status,
            String rawJson,
            long syncedAt
    ) {}

    /**
     * One dimensions row. sampleValues and sampleSyncedAt are null when their columns hold SQL
     * NULL.
     */
    public record PersistedDimension(
            String metricCode,
            String dimName,
            String displayName,
            String description,
            String dataType,
            List<String> sampleValues,
            Long sampleSyncedAt,
            String rawJson
    ) {
        /** Compatibility constructor — rawJson defaults to null. */
        public PersistedDimension(String metricCode, String dimName, String displayName,
                                  String description, String dataType, List<String> sampleValues,
                                  Long sampleSyncedAt) {
            this(metricCode, dimName, displayName, description, dataType, sampleValues, sampleSyncedAt, null);
        }
    }

    /** Lightweight snapshot of a metric's key fields. */
    public record MetricKeySnapshot(String metricName, String displayName, String type) {}

    /**
     * Load metric_name, display_name and type of every metric for a tenant.
     */
    public List<MetricKeySnapshot> loadMetricKeysByTenant(String tenantId) {
        // There is no ORDER BY, so rows come back in whatever order the database returns them.
        String sql = "SELECT metric_name, display_name, type FROM metrics WHERE tenant_id = ?";
        return jdbc.query(sql, (rs, rn) -> new MetricKeySnapshot(
                rs.getString("metric_name"),
                rs.getString("display_name"),
                rs.getString("type")
        ), tenantId);
    }

    /**
     * Replace all metrics and dimensions for a tenant.
     */
    @Transactional
    public void replaceAllForTenant(String tenantId,
                                     List<MetricIndex> metrics,
                                     Map<String, List<DimensionInfo>> dimensionMap,
                                     Map<String, Long> dimSyncedAtMap,
                                     Map<String, String> rawJsonByCode) {
        // Delegates with replaceDimensions set to true, so both tables are replaced.
        replaceAllForTenant(tenantId, metrics, dimensionMap, dimSyncedAtMap, rawJsonByCode, true);
    }

    @Transactional
    public void replaceAllForTenant(String tenantId,
                                     List<MetricIndex> metrics,
                                     Map<String, List<DimensionInfo>> dimensionMap,
                                     Map<String, Long> dimSyncedAtMap,
                                     Map<String, String> rawJsonByCode,
                                     boolean replaceDimensions) {
        // One timestamp is shared by every metric row written in this call, so afterwards
        // getSyncedAt returns exactly this value.
        long now = System.currentTimeMillis();

        // The deletes and inserts run in one transaction, so a failing insert also undoes the
        // deletes and the tenant's previous rows stay.
        if (replaceDimensions) {
            jdbc.update("DELETE FROM dimensions WHERE tenant_id = ?", tenantId);
        }
        jdbc.update("DELETE FROM metrics WHERE tenant_id = ?", tenantId);

        for (MetricIndex m : metrics) {
            // Metrics with no code are skipped, yet the log line below still counts them through
            // metrics.size().
            if (m.metricCode() == null) continue;
            // Metrics with no raw JSON in the map are stored as "{}".
            String rawJson = rawJsonByCode.getOrDefault(m.metricCode(), "{}");
            jdbc.update(
                    "INSERT INTO metrics (tenant_id, code, metric_name, display_name, description, type, unit, owner, status, raw_json, synced_at) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    tenantId,
                    m.metricCode(),
                    m.metricName(),
                    m.displayName(),
                    m.description(),
                    m.type(),
                    m.unit(),
                    m.owner(),
                    m.status(),
                    rawJson,
                    now
            );
        }

        // When the upstream dim fetch failed (replaceDimensions=false), the existing
        // dimensions table is left untouched so the tenant keeps its last dimension data.
        if (replaceDimensions) {
            for (var entry : dimensionMap.entrySet()) {
                // dimensionMap is keyed by metric name rather than code. The code is found by a
                // linear search of metrics, and the first metric with that name wins.
                String metricCode = findCodeByMetricName(metrics, entry.getKey());
                if (metricCode == null) {
                    log.warn("No metric found for dimensionMap key '{}', skipping dimensions", entry.getKey());
                    continue;
                }
                for (DimensionInfo dim : entry.getValue()) {
                    // A null or empty sample list is stored as NULL, not "[]".
                    String sampleJson = serializeList(dim.sampleValues());
                    // The sample sync time is looked up by dimension name alone, so the same
                    // dimName under two metrics gets the same timestamp. A missing entry is
                    // written as NULL.
                    Long syncedAt = dimSyncedAtMap.get(dim.dimName());
                    String dimRawJson = dim.rawJson() != null ? dim.rawJson() : "{}";

                    jdbc.update(
                            "INSERT INTO dimensions (tenant_id, metric_code, dim_name, display_name, description, data_type, sample_values, sample_synced_at, raw_json) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                            tenantId,
                            metricCode,
                            dim.dimName(),
                            dim.displayName(),
                            dim.description(),
                            dim.dataType(),
                            sampleJson,
                            syncedAt,
                            dimRawJson
                    );
                }
            }
            log.info("Persisted {} metrics and dimensions for tenant {}", metrics.size(), tenantId);
        } else {
            log.info("Persisted {} metrics for tenant {}; dimensions preserved (upstream dim fetch failed)",
                    metrics.size(), tenantId);
        }
    }

    public List<PersistedMetric> loadMetricsByTenant(String tenantId) {
        // Rows are ordered by code, so callers get a stable order across loads.
        return jdbc.query(
                "SELECT code, metric_name, display_name, description, type, unit, owner, status, raw_json, synced_at " +
                "FROM metrics WHERE tenant_id = ? ORDER BY code",
                (rs, rowNum) -> new PersistedMetric(
                        rs.getString("code"),
                        rs.getString("metric_name"),
                        rs.getString("display_name"),
                        rs.getString("description"),
                        rs.getString("type"),
                        rs.getString("unit"),
                        rs.getString("owner"),
                        rs.getString("status"),
                        rs.getString("raw_json"),
                        rs.getLong("synced_at")
                ),
                tenantId
        );
    }

    public List<PersistedDimension> loadDimensionsByTenant(String tenantId) {
        return jdbc.query(
                "SELECT metric_code, dim_name, display_name, description, data_type, sample_values, sample_synced_at, raw_json " +
                "FROM dimensions WHERE tenant_id = ? ORDER BY metric_code, dim_name",
                (rs, rowNum) -> {
                    // A NULL column gives null, while unparsable text gives an empty list, so
                    // callers can tell a missing value from an unreadable one.
                    List<String> samples = deserializeList(rs.getString("sample_values"));
                    // getLong returns 0 for SQL NULL, so wasNull() is what separates "not synced"
                    // from a real value of zero.
                    long syncedAtLong = rs.getLong("sample_synced_at");
                    Long syncedAt = rs.wasNull() ? null : syncedAtLong;
                    return new PersistedDimension(
                            rs.getString("metric_code"),
                            rs.getString("dim_name"),
                            rs.getString("display_name"),
                            rs.getString("description"),
                            rs.getString("data_type"),
                            samples,
                            syncedAt,
                            rs.getString("raw_json")
                    );
                },
                tenantId
        );
    }

    public int countByTenantId(String tenantId) {
        Integer c = jdbc.queryForObject(
                "SELECT COUNT(*) FROM metrics WHERE tenant_id = ?",
                Integer.class,
                tenantId
        );
        // COUNT always returns one row; the null check only guards the boxed Integer.
        return c != null ? c : 0;
    }

    public Long getSyncedAt(String tenantId) {
        // MAX over no matching rows still returns one row holding NULL, which maps to null here;
        // the isEmpty check is a further guard.
        List<Long> result = jdbc.query(
                "SELECT MAX(synced_at) FROM metrics WHERE tenant_id = ?",
                (rs, rowNum) -> {
                    long val = rs.getLong(1);
                    return rs.wasNull() ? null : val;
                },
                tenantId
        );
        return result.isEmpty() ? null : result.get(0);
    }

    @Transactional
    public void deleteByTenantId(String tenantId) {
        // Dimensions are removed before metrics, in the same order replaceAllForTenant uses, and
        // both deletes commit or roll back together.
        jdbc.update("DELETE FROM dimensions WHERE tenant_id = ?", tenantId);
        jdbc.update("DELETE FROM metrics WHERE tenant_id = ?", tenantId);
    }

    /**
     * Exact, case-sensitive match on metric name. Metrics whose name is null never match, and null
     * is returned when nothing matches.
     */
    private String findCodeByMetricName(List<MetricIndex> metrics, String metricName) {
        return metrics.stream()
                .filter(m -> metricName.equals(m.metricName()))
                .findFirst()
                .map(MetricIndex::metricCode)
                .orElse(null);
    }

    private String serializeList(List<String> list) {
        // For example, ["a", "b"] becomes ["a","b"]. A serialization failure is swallowed and
        // stored as NULL.
        if (list == null || list.isEmpty()) {
            return null;
        }
        try {
            return objectMapper.writeValueAsString(list);
        } catch (Exception e) {
            return null;
        }
    }

    private List<String> deserializeList(String json) {
        // Null or blank text means no samples were stored and maps back to null.
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            return objectMapper.readValue(json, new TypeReference<List<String>>() {});
        } catch (Exception e) {
            log.warn("Failed to deserialize sample_values: {}", json);
            return new ArrayList<>();
        }
    }

}
