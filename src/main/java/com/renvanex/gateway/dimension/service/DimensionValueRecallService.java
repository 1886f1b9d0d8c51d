package com.renvanex.gateway.dimension.service;

import com.renvanex.gateway.can.client.CanDimensionClient;
import com.renvanex.gateway.config.GatewayProperties;
import com.renvanex.gateway.dimension.model.DimensionInfo;
import com.renvanex.gateway.dimension.repository.DimensionValueRepository;
import com.renvanex.gateway.search.SearchText;
import com.renvanex.gateway.tenant.model.TenantConfig;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Two-tier cross-dimension recall for the dimension modal search.
 *
 * <p><b>Tier 1</b> — the locally indexed dimension values. Every keyword token contains-matches the
 * index server-side ({@link DimensionValueRepository#findDimsByValue}). For a token that matches
 * nothing at all, {@link #fuzzyHits} falls back to typo tolerance via
 * {@link SearchText#editDistanceWithin} capped at {@link #FUZZY_MAX_EDITS}.
 *
 * <p><b>Tier 2</b> — a live CAN per-dim probe. Each (keyword token, string dim) pair is probed via
 * {@link CanDimensionClient} and the hit is <em>classified by substring</em>, not boolean:
 * <b>EXACT</b> (a returned value equals the keyword after normalization) &gt;
 * <b>PREFIX</b> (a value starts with it) &gt; <b>CONTAINS</b> (any other returned value).
 * Probe outcomes are cached per tenant|dim|normalized token for {@link #PROBE_CACHE_TTL_MINUTES}.
 *
 * <p><b>Fault isolation:</b> external call failures are logged and degrade to empty results, and a
 * per-request Tier-2 deadline caps a slow CAN so a probe wave can never hang the modal search.
 */
@Service
public class DimensionValueRecallService {

    private static final Logger log = LoggerFactory.getLogger(DimensionValueRecallService.class);

    /** Max Tier-1 dim matches fetched per keyword token. */
    private static final int LOCAL_RECALL_LIMIT = 20;
    /** Max string dimensions probed per request (latency fan-out budget). */
    private static final int MAX_CANDIDATE_DIMS = 20;
    /** Probe fan-out concurrency; keep modest to not hammer CAN. */
    private static final int PROBE_CONCURRENCY = 4;
    /** Soft cap on Tier-2 phase: on-deadline, still-pending probe dims are demoted to cannotConfirm,
     *  every already-materialized hit is returned. */
    private static final long PROBE_DEADLINE_MS = 1500L;
    /** Existence-probe cache TTL in minutes. */
    private static final int PROBE_CACHE_TTL_MINUTES = 5;

    private static final AtomicInteger THREAD_SEQ = new AtomicInteger();

    /** Enum/string column types worth probing — numeric/date dims don't take a string keyword. Exact
     *  names matched case-insensitively (NOT substring) so things like {@code INTERVAL}/{@code NUMBER}
     *  can never slip in. */
    private static final Set<String> STRING_TYPES =
            Set.of("STRING", "VARCHAR", "TEXT", "CHAR", "NVARCHAR");

    private final CanDimensionClient canClient;
    private final DimensionValueRepository repository;
    private final GatewayProperties properties;
    private final ExecutorService executor;

    /** Short-TTL cache of the live Tier-2 existence probe: tenant|dim|normalizedValue -> classification
     *  plus the matched values. */
    private final ConcurrentHashMap<String, CacheEntry> probeCache = new ConcurrentHashMap<>();
    private record CacheEntry(String matchType, List<String> values, long expiresAt) {}

    /** A per-(dim, keyword) probe outcome: {@code matchType} is the best classification across the
     *  keyword tokens, {@code values} every distinct matched value across all tokens. */
    public record ProbeHit(String matchType, List<String> values) {}

    /** Outcome of a Tier-2 probe wave: classified {@code hits} and {@code cannotConfirm} — dims whose
     *  value check did not succeed within the deadline (CAN slow/failed). */
    public record ProbeResult(Map<String, ProbeHit> hits, List<String> cannotConfirm) {}

    /** Capped distinct-value preview for a dimension, for display. {@code hasMore} = there are more
     *  values than {@code values} shows. */
    public record ValuePreview(List<String> values, boolean hasMore) {}

    public DimensionValueRecallService(CanDimensionClient canClient,
                                       DimensionValueRepository repository,
                                       GatewayProperties properties) {
        this.canClient = canClient;
        this.repository = repository;
        this.properties = properties;
        // Fixed pool of PROBE_CONCURRENCY daemon threads, so at most 4 CAN probes run at once and
        // further dims queue behind them. Daemon threads never hold the JVM open at exit.
        this.executor = Executors.newFixedThreadPool(PROBE_CONCURRENCY, r -> {
            Thread t = new Thread(r, "dim-probe-" + THREAD_SEQ.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    @PreDestroy
    public void shutdown() {
        executor.shutdown();
        try {
            // In-flight probes get 5 seconds to finish, then shutdownNow interrupts them.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) executor.shutdownNow();
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /** Tier-1: candidate-dim -> strongest match rank for the keyword (EXACT > PREFIX > CONTAINS).
     *  Empty when nothing hit.
     *
     *  <p>Keyword recall is a server-side <b>contains</b> ({@link DimensionValueRepository#findDimsByValue}).
     *  When the contains lookup matches nothing and fuzzy recall is enabled, {@link #fuzzyHits} tries
     *  typo tolerance (edit distance ≤ 1). */
    public Map<String, String> localHits(String tenantId, Set<String> candidateDimNames, String keyword) {
        Map<String, String> out = new HashMap<>();
        // An empty candidate set returns an empty map without touching the repository.
        if (candidateDimNames.isEmpty()) return out;
        boolean fuzzyEnabled = properties.getSearch().isValueFuzzyEnabled();
        try {
            // Splits on both the ASCII comma and the fullwidth comma. Input such as "a,，b"
            // produces empty pieces, which the next lines skip.
            for (String raw : keyword.split("[,，]")) {
                String q = raw.trim();
                if (q.isEmpty()) continue;
                boolean tokenHit = false;
                for (DimensionValueRepository.DimValueDimMatch m
                        : repository.findDimsByValue(tenantId, q, LOCAL_RECALL_LIMIT)) {
                    // Rows for dims outside the candidate set are ignored and don't count as a
                    // hit, so fuzzy recall can still run for this token.
                    if (!candidateDimNames.contains(m.dimName())) continue;
                    // Keeps the stronger rank per dim across tokens; on a tie the earlier value
                    // stays.
                    out.merge(m.dimName(), m.matchType(), DimensionValueRecallService::stronger);
                    tokenHit = true;
                }
                // Nothing contains-matched this token — try typo tolerance (distance ≤ 1) over the
                // candidate dims' indexed values. Skipped when this token already hit: fuzzy only
                // rescues misses.
                if (!tokenHit && fuzzyEnabled) fuzzyHits(tenantId, candidateDimNames, q, out);
            }
        } catch (Exception e) {
            // Any exception stops the remaining tokens, but hits already merged into out are still
            // returned.
            log.warn("Tier-1 value recall failed for tenant {}: {}", tenantId, e.getMessage());
        }
        return out;
    }

    /** Typo-tolerant recall for one keyword token: scan the candidate dims' indexed values (capped)
     *  and fold in every value within {@link #FUZZY_MAX_EDITS} edits — a single
     *  substitution/insertion/deletion — recorded as FUZZY. Too-short tokens are skipped (one edit on
     *  2 chars is too noisy). */
    private void fuzzyHits(String tenantId, Set<String> candidateDimNames, String token,
                           Map<String, String> out) {
        String nq = SearchText.normalize(token);
        // Length is measured after normalization, e.g. a 2-char token returns here with no
        // repository call.
        if (nq.length() < FUZZY_MIN_LEN) return;
        for (DimensionValueRepository.DimValueRow row
                : repository.findValuesForDims(tenantId, candidateDimNames, FUZZY_SCAN_CAP)) {
            String v = row.valueNorm();
            if (v != null && v.length() >= FUZZY_MIN_LEN && SearchText.editDistanceWithin(nq, v, FUZZY_MAX_EDITS)) {
                // FUZZY ranks with CONTAINS (0), so it never downgrades an existing PREFIX/EXACT,
                // and an earlier CONTAINS is kept on the tie.
                out.merge(row.dimName(), "FUZZY", DimensionValueRecallService::stronger);
            }
        }
    }

    /** Indexed values that contain-match {@code keyword} within one dim for display, fetching at most
     *  {@code limit}+1 per token. Uses {@code > limit} on the deduplicated set, so duplicates can't
     *  over-report values but "more than limit distinct" still sets {@code hasMore}. */
    public ValuePreview localMatchValues(String tenantId, String dimName, String keyword, int limit) {
        LinkedHashSet<String> acc = new LinkedHashSet<>();
        try {
            for (String raw : keyword.split("[,，]")) {
                String q = raw.trim();
                if (q.isEmpty()) continue;
                for (DimensionValueRepository.DimValueMatch m
                        : repository.searchValues(tenantId, dimName, q, limit + 1)) {
                    acc.add(m.value());
                }
                // Stops querying further tokens once more than limit distinct values are
                // collected, since hasMore is already settled.
                if (acc.size() > limit) break;
            }
        } catch (Exception e) {
            log.warn("Tier-1 value display lookup failed [tenant={} dim={}]: {}",
                    tenantId, dimName, e.getMessage());
        }
        List<String> all = new ArrayList<>(acc);
        boolean hasMore = all.size() > limit;
        // Example: limit 5 with 7 distinct values gives the first 5 in insertion order and
        // hasMore=true. Exactly 5 gives all 5 and hasMore=false.
        return new ValuePreview(List.copyOf(hasMore ? all.subList(0, limit) : all), hasMore);
    }

    /**
     * Tier-2: for each candidate string dim, per keyword token, classify the live existence hit by
     * substring (EXACT > PREFIX > CONTAINS) and return its matched values. Bounded by a deadline;
     * a timed-out or failed dim lands in {@code cannotConfirm}.
     */
    public ProbeResult probe(TenantConfig tenant, List<DimensionInfo> candidates, String keyword,
                             String authType, String authValue) {
        List<String> skip = properties.getCache().getDimValues().getSkipDims();
        // Split the comma-separated keyword into search units (each probed independently, hits
        // unioned). Keep the raw token as sent and a normalized twin for classification.
        List<String[]> tokens = new ArrayList<>(); // [rawToken, normalized]
        for (String raw : keyword.split("[,，]")) {
            String t = raw.trim();
            if (!t.isEmpty()) tokens.add(new String[]{t, SearchText.normalize(t)});
        }
        // A keyword made only of commas or blanks returns an empty result without probing
        // anything.
        if (tokens.isEmpty()) return new ProbeResult(Map.of(), List.of());
        // Fetch up to the tenant's sample values size plus one extra value per dim.
        int fetch = tenant.getEffectiveSampleValuesSize(
                properties.getCache().getSampleValuesSize()) + 1;
        // Type and skip filters run before limit, so the MAX_CANDIDATE_DIMS cap counts only
        // probe-eligible dims, in candidate order.
        List<DimensionInfo> targets = candidates.stream()
                .filter(d -> isStringType(d.dataType()))
                .filter(d -> !skip.contains(d.dimName()))
                .limit(MAX_CANDIDATE_DIMS).toList();
        // Concurrent collections because pool threads write into them while this thread reads
        // after the wait.
        Map<String, ProbeHit> hits = new ConcurrentHashMap<>();
        Set<String> cannotConfirm = ConcurrentHashMap.newKeySet();
        // Track which dims have settled (hit / no-hit / failed). Any dim left unsettled when the
        // deadline passes is given up on and falls into cannotConfirm too.
        Set<String> settled = ConcurrentHashMap.newKeySet();
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (DimensionInfo d : targets) {
            futures.add(CompletableFuture.runAsync(() -> {
                try {
                    ProbeHit hit = probeDim(tenant, d.dimName(), tokens, fetch, authType, authValue);
                    // A null hit means no token matched. The dim settles with neither a hit nor a
                    // cannotConfirm flag.
                    if (hit != null) hits.put(d.dimName(), hit);
                } catch (Exception ex) {
                    cannotConfirm.add(d.dimName());
                    log.warn("Tier-2 probe failed [tenant={} dim={} kw='{}']: {}",
                            tenant.getId(), d.dimName(), keyword, ex.getMessage());
                } finally {
                    // Runs even when the probe threw, so a failed dim is never treated as a
                    // straggler.
                    settled.add(d.dimName());
                }
            }, executor));
        }
        try {
            // The futures are not cancelled on timeout: stragglers keep running on the pool and
            // can still fill the probe cache after this method returns.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                    .get(PROBE_DEADLINE_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException te) {
            // Give up on the stragglers: they get no hit AND are flagged cannotConfirm.
            for (DimensionInfo d : targets) {
                if (!settled.contains(d.dimName())) cannotConfirm.add(d.dimName());
            }
            log.warn("Tier-2 probe deadline {}ms exceeded [tenant={} kw='{}']",
                    PROBE_DEADLINE_MS, tenant.getId(), keyword);
        } catch (Exception e) {
            // Other wait failures are only logged; unsettled dims are not flagged cannotConfirm on
            // this path.
            log.warn("Tier-2 probe batch error [tenant={}]: {}", tenant.getId(), e.getMessage());
        }
        // Snapshot taken so probes finishing after the deadline cannot change the returned map.
        Map<String, ProbeHit> hitsSnap = new java.util.HashMap<>(hits);
        // A dim that got a hit must not also be reported cannotConfirm.
        List<String> caveat = cannotConfirm.stream()
                .filter(d -> !hitsSnap.containsKey(d)).distinct().toList();
        return new ProbeResult(hitsSnap, caveat);
    }

    /** Probe one dim for every keyword token; return the strongest classification across tokens and
     *  every distinct matched value, or null when no token matched this dim. */
    private ProbeHit probeDim(TenantConfig tenant, String dimName, List<String[]> tokens, int fetch,
                              String authType, String authValue) {
        String best = null;
        java.util.LinkedHashSet<String> matched = new java.util.LinkedHashSet<>();
        for (String[] tok : tokens) {
            String raw = tok[0];
            String norm = tok[1];
            // Keyed by the normalized token, so raw spellings that normalize alike share one cache
            // entry.
            CacheEntry cached = readCache(tenant.getId(), dimName, norm);
            String mt;
            List<String> values;
            if (cached != null) {
                mt = cached.matchType();
                values = cached.values();
            } else {
                // Cache miss: probe CAN live with the token as typed.
                values = canClient.probeValues(tenant, dimName, raw, fetch, authType, authValue);
                mt = classify(norm, values);
                // No-match outcomes (mt == null) are cached too, so a miss is not re-probed until
                // the TTL passes. A thrown probe skips this write and is retried next time.
                writeCache(tenant.getId(), dimName, norm, mt, values, PROBE_CACHE_TTL_MINUTES);
            }
            if (mt != null) {
                // mt is non-null only when classify saw a non-empty value list.
                if (values != null) matched.addAll(values);
                if (best == null || rank(mt) > rank(best)) best = mt;
            }
        }
        return best == null ? null : new ProbeHit(best, List.copyOf(matched));
    }

    /** Classify a probe result by substring: EXACT (a returned value equals the keyword) >
     *  PREFIX (starts with it) > CONTAINS (any other match) > null (no match / empty). */
    private static String classify(String normKeyword, List<String> values) {
        // Null or empty means no match; probeDim treats null as "this token did not hit".
        if (values == null || values.isEmpty()) return null;
        String best = "CONTAINS";
        for (String v : values) {
            String nv = SearchText.normalize(v);
            // Example with keyword "abc": ["abcd","abc"] gives EXACT, ["xabc","abcd"] gives
            // PREFIX, ["xabc"] gives CONTAINS.
            if (nv.equals(normKeyword)) return "EXACT";
            if (nv.startsWith(normKeyword)) best = "PREFIX";
        }
        return best;
    }

    private CacheEntry readCache(String tenantId, String dim, String normKw) {
        CacheEntry e = probeCache.get(cacheKey(tenantId, dim, normKw));
        if (e == null) return null;
        // Expired entries are removed here when read, and swept from the whole map on each write.
        if (e.expiresAt() < System.currentTimeMillis()) {
            probeCache.remove(cacheKey(tenantId, dim, normKw));
            return null;
        }
        return e;
    }

    private void writeCache(String tenantId, String dim, String normKw, String mt, List<String> values, int ttlMin) {
        // A TTL of zero or below disables caching entirely.
        if (ttlMin <= 0) return;
        long now = System.currentTimeMillis();
        probeCache.values().removeIf(c -> c.expiresAt() < now);
        probeCache.put(cacheKey(tenantId, dim, normKw),
                new CacheEntry(mt, values == null ? List.of() : List.copyOf(values),
                        now + ttlMin * 60_000L));
    }

    private static String cacheKey(String tenantId, String dim, String normKw) {
        return tenantId + "|" + dim + "|" + normKw;
    }

    /** Exact column types only (case-insensitive) — substring would over-match INTERVAL/NUMBER etc. */
    private static boolean isStringType(String dt) {
        // Trimmed and upper-cased with Locale.ROOT, so " varchar" matches and locale-specific case
        // rules cannot change the result.
        return dt != null && STRING_TYPES.contains(dt.trim().toUpperCase(Locale.ROOT));
    }

    private static String stronger(String a, String b) {
        // On equal rank the first argument wins, which in Map.merge is the existing value.
        return rank(a) >= rank(b) ? a : b;
    }

    // CONTAINS and FUZZY share the lowest rank.
    private static int rank(String m) {
        // m must be non-null, since a switch on null throws. Every unknown string, including
        // CONTAINS and FUZZY, ranks 0.
        return switch (m) {
            case "EXACT" -> 2;
            case "PREFIX" -> 1;
            default -> 0;
        };
    }

    /** Upper bound on indexed values scanned per fuzzy lookup. */
    private static final int FUZZY_SCAN_CAP = 20_000;
    /** Edit-distance budget for typo tolerance (one substitution/insertion/deletion). */
    private static final int FUZZY_MAX_EDITS = 1;
    /** Shorter tokens are skipped for fuzzy recall — one edit on 1-2 chars matches too much. */
    private static final int FUZZY_MIN_LEN = 3;
}
