package com.renvanex.gateway.synonym.service;

import com.renvanex.gateway.dimension.model.DimensionInfo;
import com.renvanex.gateway.metric.model.MetricIndex;
import com.renvanex.gateway.metric.service.MetricCacheService;
import com.renvanex.gateway.shared.exception.GatewayValidationException;
import com.renvanex.gateway.synonym.repository.SynonymRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SynonymService {

    private static final Logger log = LoggerFactory.getLogger(SynonymService.class);

    private final SynonymRepository synonymRepository;
    private final MetricCacheService metricCacheService;

    /** Top-level targetName batch entry: one row = one synonym group. */
    public record InsertItem(String targetName, String targetDisplayName, String groupText, String source) {}

    public record BatchResult(int updatedRows, int insertedRows, int deletedRows) {}

    private static final Set<String> ALLOWED_SOURCES = Set.of("MANUAL", "LLM_GENERATED");
    private static final Set<String> ALLOWED_TYPES = Set.of("METRIC", "DIMENSION");

    public SynonymService(SynonymRepository synonymRepository, MetricCacheService metricCacheService) {
        this.synonymRepository = synonymRepository;
        this.metricCacheService = metricCacheService;
    }

    /**
     * Returns all synonym rows for a tenant and type.
     * Each row presents as an atomic group: a single targetName + single comma-separated
     * groupText. MANUAL records take precedence over LLM_GENERATED for the same targetName
     * (precedence does not affect display; both rows are listed). Each row carries an
     * "overridden" boolean flag: true for LLM_GENERATED rows whose targetName also exists
     * in MANUAL.
     */
    public List<Map<String, Object>> getSynonymsForTenantAndType(String tenantId, String targetType) {
        requireValidType(targetType);
        List<SynonymRepository.SynonymRow> rows = synonymRepository.findByTenantAndType(tenantId, targetType);
        // Pre-collect MANUAL targetName set for override flagging
        Set<String> manualTargets = rows.stream()
                .filter(r -> "MANUAL".equals(r.source()))
                .map(SynonymRepository.SynonymRow::targetName)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        return rows.stream().map(r -> {
            Map<String, Object> m = toMap(r);
            // An LLM_GENERATED row with a null targetName is never flagged, because null names are
            // left out of manualTargets. MANUAL rows are always false.
            boolean overridden = "LLM_GENERATED".equals(r.source())
                    && manualTargets.contains(r.targetName());
            m.put("overridden", overridden);
            return m;
        }).collect(Collectors.toList());
    }

    public void saveSynonyms(String tenantId, String targetType, List<SynonymRepository.SynonymRecord> records, String source) {
        // An empty list returns before the source switch, so an unknown source is not reported
        // when there is nothing to save.
        if (records.isEmpty()) {
            return;
        }

        switch (source) {
            // This path does no type check; targetType is passed to the repository as given.
            case "LLM_GENERATED" -> synonymRepository.batchUpsertLlmGenerated(tenantId, targetType, records);
            case "MANUAL" -> synonymRepository.batchUpsertManual(tenantId, targetType, records);
            default -> throw new IllegalArgumentException("Unknown source: " + source);
        }

        log.info("Upserted {} synonym groups for tenant {} type {} (source={})", records.size(), tenantId, targetType, source);
    }

    /**
     * Batch apply: validate (targetName required; MANUAL/LLM_GENERATED only)
     * -> delete -> update -> insert. Any exception triggers rollback to avoid partial state.
     */
    @Transactional
    public BatchResult applyBatch(String tenantId, String targetType,
                                  List<SynonymRepository.UpdateRow> updates,
                                  List<InsertItem> inserts,
                                  List<Long> deletes) {
        // Validation runs before any write, so a bad id, targetName or source rejects the whole
        // batch with nothing deleted or changed. After that, writes go delete, then update, then
        // insert. Under @Transactional, any unchecked exception from a later step rolls back the
        // earlier ones.
        requireValidType(targetType);
        validateBatch(updates, inserts, deletes);

        // Fetch canonical displayName map once for insert validation + canonicalDisplayName fill.
        Map<String, String> canonicalDisplay = canonicalDisplayMap(tenantId, targetType);
        // Every insert.targetName must exist in canonicalDisplay (cache).
        // Only enforced when the cache has any entries for this (tenant, type). When
        // empty, the check is skipped and targetDisplayName is taken verbatim from the request.
        if (!canonicalDisplay.isEmpty()) {
            // The check uses containsKey rather than a non-null value. A DIMENSION whose every
            // displayName is blank is still a key (mapped to null), so it passes here and toRecord
            // falls back to the request's targetDisplayName.
            for (InsertItem i : inserts) {
                if (!canonicalDisplay.containsKey(i.targetName())) {
                    throw new GatewayValidationException(
                            "Unknown targetName '" + i.targetName() + "' for type " + targetType
                            + "; not found in cache. Sync metrics first or check the name.");
                }
            }
        }

        int deletedRows = 0;
        if (!deletes.isEmpty()) {
            deletedRows = synonymRepository.deleteByIds(tenantId, targetType, deletes);
        }

        int updatedRows = 0;
        if (!updates.isEmpty()) {
            // Holds one count per UpdateRow. Their sum is reported as updatedRows.
            int[] perRow = synonymRepository.batchUpdate(tenantId, targetType, updates);
            for (int n : perRow) {
                updatedRows += n;
            }
        }

        int insertedRows = 0;
        // validateBatch accepts only these two sources, so the two filters split every insert into
        // one list or the other. LLM_GENERATED records are written before MANUAL ones.
        List<SynonymRepository.SynonymRecord> llmRecords = inserts.stream()
                .filter(i -> "LLM_GENERATED".equals(i.source()))
                .map(i -> toRecord(i, canonicalDisplay))
                .toList();
        List<SynonymRepository.SynonymRecord> manualRecords = inserts.stream()
                .filter(i -> "MANUAL".equals(i.source()))
                .map(i -> toRecord(i, canonicalDisplay))
                .toList();
        if (!llmRecords.isEmpty()) {
            synonymRepository.batchUpsertLlmGenerated(tenantId, targetType, llmRecords);
            // This counts records sent to the upsert, not rows the database reports. An insert
            // that updates an existing group still counts as one inserted row.
            insertedRows += llmRecords.size();
        }
        if (!manualRecords.isEmpty()) {
            synonymRepository.batchUpsertManual(tenantId, targetType, manualRecords);
            insertedRows += manualRecords.size();
        }

        return new BatchResult(updatedRows, insertedRows, deletedRows);
    }

    public void deleteByTenantId(String tenantId) {
        synonymRepository.deleteByTenantId(tenantId);
    }

    /**
     * Cleanup orphan synonym entries: delete synonym rows whose
     * targetName is not in validNames.
     *
     * @return number of orphan entries deleted
     */
    public int cleanupOrphanSynonyms(String tenantId, String targetType, Set<String> validNames) {
        int deleted = synonymRepository.deleteOrphans(tenantId, targetType, validNames);
        // Logs only when something was removed. The count is returned either way.
        if (deleted > 0) {
            log.info("Cleaned up {} orphan synonym groups for tenant {} type {}",
                    deleted, tenantId, targetType);
        }
        return deleted;
    }

    public int countByTenantAndType(String tenantId, String targetType) {
        return synonymRepository.countByTenantAndType(tenantId, targetType);
    }

    public Map<String, Map<String, Integer>> countGroupByTenantAndType() {
        return synonymRepository.countGroupByTenantAndType();
    }

    /**
     * Build the normalization map for a single tenant and type.
     *
     * <p>Key: every token seen in a group (lowercase).</p>
     * <p>Value: ALL OTHER tokens in the same group (lowercase), excluding the key itself.</p>
     *
     * <p>MANUAL records take precedence over LLM_GENERATED at the row level (same targetName).</p>
     */
    public Map<String, List<String>> buildSynonymMap(String tenantId, String targetType) {
        if (tenantId == null) {
            throw new IllegalArgumentException("tenantId must not be null");
        }
        requireValidType(targetType);

        List<SynonymRepository.SynonymRow> rows =
                synonymRepository.findByTenantAndType(tenantId, targetType);

        Set<String> manualTargets = rows.stream()
                .filter(r -> "MANUAL".equals(r.source()))
                .map(SynonymRepository.SynonymRow::targetName)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // LinkedHashMap and LinkedHashSet keep keys and values in the order rows and tokens are
        // first seen, so the result order is repeatable for the same row order.
        Map<String, LinkedHashSet<String>> buckets = new LinkedHashMap<>();
        // Unlike buildAliasesByTarget, rows with a null targetName are kept here. They contribute
        // only their display name and groupText tokens.
        for (SynonymRepository.SynonymRow r : rows) {
            // Drop LLM_GENERATED rows whose targetName also has a MANUAL row: MANUAL wins.
            if ("LLM_GENERATED".equals(r.source()) && manualTargets.contains(r.targetName())) {
                continue;
            }
            addRowToMap(buckets, r);
        }

        Map<String, List<String>> result = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashSet<String>> e : buckets.entrySet()) {
            result.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        return result;
    }

    /**
     * Build per-targetName alias lists for a (tenant, targetType).
     *
     * <p>Aliases are lowercased tokens: the targetDisplayName (when non-blank and not
     * equal to the targetName, ignoring case) followed by the synonym tokens of the group.
     *
     * <p>Uses the same precedence rule as {@link #buildSynonymMap}: a LLM_GENERATED row
     * whose targetName also has a MANUAL row is dropped (MANUAL wins), and MANUAL rows
     * are always kept. Rows without a targetName are skipped.
     *
     * <p>The map is keyed by {@code targetName}; if multiple rows share a targetName, the
     * alias lists are unioned preserving first-seen order.
     */
    public Map<String, List<String>> buildAliasesByTarget(String tenantId, String targetType) {
        if (tenantId == null) {
            throw new IllegalArgumentException("tenantId must not be null");
        }
        requireValidType(targetType);

        List<SynonymRepository.SynonymRow> rows = synonymRepository.findByTenantAndType(tenantId, targetType);
        Set<String> manualTargets = rows.stream()
                .filter(r -> "MANUAL".equals(r.source()))
                .map(SynonymRepository.SynonymRow::targetName)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        Map<String, LinkedHashSet<String>> byTarget = new LinkedHashMap<>();
        for (SynonymRepository.SynonymRow r : rows) {
            if (r.targetName() == null) {
                continue;
            }
            if ("LLM_GENERATED".equals(r.source()) && manualTargets.contains(r.targetName())) {
                continue;
            }
            // Several rows with the same targetName share one alias set, so their aliases are
            // unioned in first-seen order.
            LinkedHashSet<String> aliases = byTarget.computeIfAbsent(r.targetName(), k -> new LinkedHashSet<>());
            // The display name is skipped when it differs from targetName only in case, because it
            // would lower-case to the same name.
            if (r.targetDisplayName() != null && !r.targetDisplayName().isBlank()
                    && !r.targetDisplayName().equalsIgnoreCase(r.targetName())) {
                aliases.add(r.targetDisplayName().toLowerCase());
            }
            // parseSynonyms skips the leading token when it equals targetDisplayName.
            aliases.addAll(parseSynonyms(r.groupText(), r.targetDisplayName()));
        }
        Map<String, List<String>> result = new LinkedHashMap<>();
        byTarget.forEach((k, v) -> result.put(k, new ArrayList<>(v)));
        return result;
    }

    /** Split groupText on the straight comma (,) or the fullwidth comma
     *  (，), trimming tokens and dropping empty ones. If the first token
     *  matches targetDisplayName (case-insensitive), it is skipped. The
     *  remaining tokens are returned lowercased. */
    public static List<String> parseSynonyms(String groupText, String targetDisplayName) {
        if (groupText == null || groupText.isBlank()) {
            return List.of();
        }
        // The pattern splits on both comma forms. Blank pieces from ",," or ", ," are dropped by
        // the filter. Example: "Revenue，income, ,sales" with display "revenue" gives [income,
        // sales].
        List<String> tokens = Arrays.stream(groupText.split("[,，]"))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
        // Only the first token is compared with the display name. A matching token later in the
        // list is kept.
        if (!tokens.isEmpty() && targetDisplayName != null
                && tokens.get(0).equalsIgnoreCase(targetDisplayName)) {
            tokens.remove(0);
        }
        return tokens.stream().map(String::toLowerCase).collect(Collectors.toList());
    }

    // ---------- Helpers ----------

    /** Fetch authoritative displayName for each canonical name of the given type.
     *
     *  <ul>
     *    <li>{@code METRIC}: returns metric_name → displayName.</li>
     *    <li>{@code DIMENSION}: returns dim_name → a canonical displayName
     *        collapsed from the display names observed across all
     *        metrics that use this dim.</li>
     *  </ul>
     *
     *  When a dim has multiple distinct displayNames across metrics, the
     *  canonical choice is the lexicographically smallest among the non-blank
     *  ones. Dims whose every observed displayName is blank map to null. */
    private Map<String, String> canonicalDisplayMap(String tenantId, String targetType) {
        Collection<MetricIndex> metrics = metricCacheService.getAllMetrics(tenantId);
        if ("METRIC".equals(targetType)) {
            // If two metrics share a metricName, the later one in iteration order overwrites the
            // earlier. A null displayName is stored as null, and toRecord then falls back to the
            // request value.
            Map<String, String> map = new HashMap<>();
            for (MetricIndex m : metrics) {
                map.put(m.metricName(), m.displayName());
            }
            return map;
        }
        // DIMENSION: pick the lexicographically smallest non-blank declared
        // displayName per dim name. TreeSet gives sorted iteration; .first()
        // is the stable canonical pick. When no non-blank displayNames are
        // observed, the TreeSet stays empty → map value is null, so the
        // insert path falls back to the request-supplied targetDisplayName.
        Map<String, TreeSet<String>> dimDisplays = new HashMap<>();
        for (MetricIndex m : metrics) {
            if (m.dimensions() == null) {
                continue;
            }
            for (DimensionInfo d : m.dimensions()) {
                if (d.dimName() == null || d.dimName().isBlank()) {
                    continue;
                }
                // The key is created before the blank check, so a dim seen only with blank
                // displayNames still appears in the map.
                dimDisplays.computeIfAbsent(d.dimName(), k -> new TreeSet<>());
                if (d.displayName() != null && !d.displayName().isBlank()) {
                    dimDisplays.get(d.dimName()).add(d.displayName());
                }
            }
        }
        Map<String, String> canonical = new HashMap<>();
        for (Map.Entry<String, TreeSet<String>> e : dimDisplays.entrySet()) {
            // TreeSet uses natural String order, which is case-sensitive and puts uppercase first.
            // For example, {"region", "Region", "area"} gives "Region".
            canonical.put(e.getKey(), e.getValue().isEmpty() ? null : e.getValue().first());
        }
        return canonical;
    }

    /** Convert an InsertItem into a SynonymRecord with canonicalDisplayName from cache
     *  (falling back to the request's targetDisplayName) and groupText carried as-is. */
    private SynonymRepository.SynonymRecord toRecord(InsertItem item, Map<String, String> canonicalDisplay) {
        String canonical = canonicalDisplay.get(item.targetName());
        if (canonical == null) {
            // No cache value for this targetName (or the cache check was skipped).
            // Fall back to the request-supplied targetDisplayName verbatim.
            canonical = item.targetDisplayName();
        } else if (!canonical.equals(item.targetDisplayName())) {
            // Cache value wins; warn so caller mismatches surface in logs.
            log.warn("Insert targetDisplayName mismatch for '{}': request='{}' cache='{}'; using cache value",
                    item.targetName(), item.targetDisplayName(), canonical);
        }
        return new SynonymRepository.SynonymRecord(item.targetName(), canonical, item.groupText());
    }

    /** Add one row to the lookup map built by {@link #buildSynonymMap(String,String)}.
     *
     *  <p>The whole {@code (targetName ∪ displayName ∪ groupText tokens)} set of the
     *  row is treated as one equivalence class. Every token in the class is a key in
     *  the map; the value is every OTHER token in the class.</p> */
    private void addRowToMap(Map<String, LinkedHashSet<String>> buckets,
                             SynonymRepository.SynonymRow row) {
        // 1. Collect canonical atoms (the "equivalence class" backbone).
        List<String> allTokens = new ArrayList<>();
        if (row.targetName() != null && !row.targetName().isBlank()) {
            allTokens.add(row.targetName().toLowerCase());
        }
        if (row.targetDisplayName() != null && !row.targetDisplayName().isBlank()
                && !row.targetDisplayName().equalsIgnoreCase(row.targetName())) {
            allTokens.add(row.targetDisplayName().toLowerCase());
        }
        // parseSynonyms drops the first groupText token only when it equals the display name.
        // Repeats elsewhere, such as the targetName itself, are removed by the set below. Example:
        // targetName "GMV", display "Gross Volume", groupText "Gross Volume, sales, GMV" gives
        // tokens [gmv, gross volume, sales].
        allTokens.addAll(parseSynonyms(row.groupText(), row.targetDisplayName()));

        // De-dupe in insertion order so iteration becomes deterministic when
        // multiple rows contribute to the same key.
        LinkedHashSet<String> rowTokenSet = new LinkedHashSet<>(allTokens);

        // 2. For every token, add every OTHER token in the class as a value.
        List<String> tokenList = new ArrayList<>(rowTokenSet);
        // With those tokens the map gets gmv→[gross volume, sales], gross volume→[gmv, sales] and
        // sales→[gmv, gross volume]. A row with a single token still creates its key with an empty
        // list. Tokens shared between rows get the union of both rows' partners, but classes are
        // not merged transitively.
        for (String word : tokenList) {
            LinkedHashSet<String> others = buckets.computeIfAbsent(word, k -> new LinkedHashSet<>());
            for (String other : tokenList) {
                if (!other.equals(word)) {
                    others.add(other);
                }
            }
        }
    }

    /** Batch validation. On failure throws GatewayValidationException.
     *  targetName must be non-blank; MANUAL/LLM_GENERATED are the only allowed sources for inserts. */
    private void validateBatch(List<SynonymRepository.UpdateRow> updates,
                               List<InsertItem> inserts,
                               List<Long> deletes) {
        for (SynonymRepository.UpdateRow u : updates) {
            // Ids must be positive. Each list is checked in full before any row is written.
            if (u.id() <= 0) throw new GatewayValidationException("update id must be positive");
        }
        for (InsertItem i : inserts) {
            if (i.targetName() == null || i.targetName().isBlank()) {
                throw new GatewayValidationException("insert.targetName must be non-blank");
            }
            if (!ALLOWED_SOURCES.contains(i.source())) {
                throw new GatewayValidationException("insert.source must be MANUAL or LLM_GENERATED");
            }
        }
        for (Long id : deletes) {
            if (id == null || id <= 0) throw new GatewayValidationException("delete id must be positive");
        }
    }

    /**
     * Public so callers can reject a bad type before reaching the repository. Only METRIC and
     * DIMENSION pass.
     */
    public void requireValidType(String targetType) {
        if (!ALLOWED_TYPES.contains(targetType)) {
            throw new GatewayValidationException(
                    "targetType must be METRIC or DIMENSION, got: " + targetType);
        }
    }

    private Map<String, Object> toMap(SynonymRepository.SynonymRow row) {
        // LinkedHashMap keeps the response fields in this fixed order. The overridden flag is
        // added after them.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", row.id());
        m.put("tenantId", row.tenantId());
        m.put("targetType", row.targetType());
        m.put("targetName", row.targetName());
        m.put("groupText", row.groupText());
        m.put("targetDisplayName", row.targetDisplayName());
        m.put("source", row.source());
        m.put("createdAt", row.createdAt());
        m.put("updatedAt", row.updatedAt());
        return m;
    }
}
