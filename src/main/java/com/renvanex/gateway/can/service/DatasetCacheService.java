/*
 * Keeps an in-memory catalog of dataset entries for each tenant and answers page queries filtered
 * by keyword and whitelist from it. A snapshot is built by paging the upstream list
 * (fetchDisplayNames) and then making one detail call per dataset on a fixed thread pool. The
 * summary builder turns fresh detail results into entries, and entries from the previous snapshot
 * are reused when a detail call fails. Snapshots, refresh times and per-tenant locks live in
 * concurrent maps keyed by tenant id. Refresh, lazy warm and evict run under the tenant's lock, so
 * two loads never overlap, while reads take whichever snapshot is current. Refresh reports its
 * outcome as a status, but lazy warming rethrows.
 */
package com.renvanex.gateway.can.service;

import com.renvanex.gateway.can.client.CanDatasetClient;
import com.renvanex.gateway.can.client.CanErrorMessageExtractor;
import com.renvanex.gateway.search.SearchText;
import com.renvanex.gateway.search.TextAnalyzer;
import com.renvanex.gateway.shared.exception.UpstreamBusinessException;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.fasterxml.jackson.databind.JsonNode;

import jakarta.annotation.PreDestroy;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DatasetCacheService {

	private static final Logger log = LoggerFactory.getLogger(DatasetCacheService.class);
	/**
	 * Static, so worker thread names stay distinct even when several instances each build their
	 * own pool.
	 */
	private static final AtomicLong DETAIL_FETCH_COUNTER = new AtomicLong();
	/**
	 * Together with LIST_MAX_PAGES this caps one list read at 50 × 200 = 10,000 rows; rows past
	 * that are not read.
	 */
	private static final int LIST_PAGE_SIZE = 200;
	private static final int LIST_MAX_PAGES = 50;
	/**
	 * At most eight detail calls run at once; the remaining tasks queue on the pool.
	 */
	private static final int DETAIL_FETCH_CONCURRENCY = 8;

    private final CanDatasetClient canDatasetClient;
    private final DatasetSummaryBuilder summaryBuilder;
    private final TextAnalyzer analyzer;
    /**
     * Shut down by shutdown(), whichever constructor supplied it.
     */
    private final ExecutorService detailExecutor;

    /**
     * Snapshots are replaced whole and never mutated, so a reader sees either the old list or the
     * new one. A missing key means never loaded, or evicted.
     */
    private final Map<String, DatasetSnapshot> snapshots = new ConcurrentHashMap<>();
    /**
     * Updated whenever a snapshot is stored, including when a refresh keeps the previous snapshot
     * because the list came back empty.
     */
    private final Map<String, Instant> lastRefreshTimes = new ConcurrentHashMap<>();
    /**
     * One lock per tenant, created on first use; only clearForTest removes them.
     */
    private final Map<String, ReentrantLock> refreshLocks = new ConcurrentHashMap<>();

    @Autowired
    public DatasetCacheService(CanDatasetClient canDatasetClient,
                               DatasetSummaryBuilder summaryBuilder,
                               TextAnalyzer analyzer) {
        this(canDatasetClient, summaryBuilder, analyzer, createDetailExecutor());
    }

    /**
     * Any executor passed here is still shut down by shutdown().
     */
    DatasetCacheService(CanDatasetClient canDatasetClient,
                        DatasetSummaryBuilder summaryBuilder,
                        TextAnalyzer analyzer,
                        ExecutorService detailExecutor) {
        this.canDatasetClient = canDatasetClient;
        this.summaryBuilder = summaryBuilder;
        this.analyzer = analyzer;
        this.detailExecutor = detailExecutor;
    }

    /**
     * Warms the snapshot on first use; that warm blocks the caller for the whole upstream load and
     * propagates its exception. The keyword is used twice: normalized for a contiguous substring
     * match, and split into words by the analyzer for an every-word match.
     */
    public DatasetPage page(TenantConfig tenant,
                            String keyword,
                            int pageNum,
                            int pageSize,
                            Set<String> whitelist) {
        // Lock-free fast path; ensureSnapshot rechecks under the lock.
        DatasetSnapshot snapshot = snapshots.get(tenant.getId());
        if (snapshot == null) {
            log.info("Dataset cache miss for tenant {}, lazy-warming before list request [keyword={}, pageNum={}, pageSize={}]",
                    tenant.getId(), keyword == null ? "" : keyword, pageNum, pageSize);
            snapshot = ensureSnapshot(tenant);
        }
        return snapshot.page(SearchText.normalize(keyword), analyzer.words(keyword, Set.of()), pageNum, pageSize, whitelist);
    }

    /**
     * Cache-only: never calls upstream. An unknown tenant acts as an empty snapshot, so the result
     * is notFound.
     */
    DatasetPage page(String tenantId,
                     String keyword,
                     int pageNum,
                     int pageSize,
                     Set<String> whitelist) {
        return snapshots.getOrDefault(tenantId, DatasetSnapshot.empty())
                .page(SearchText.normalize(keyword), analyzer.words(keyword, Set.of()), pageNum, pageSize, whitelist);
    }

    /**
     * Any exception is logged and turned into FAILED, and the stored snapshot and refresh time are
     * left as they were.
     */
    public RefreshStatus refreshTenantFailSoft(TenantConfig tenant) {
        String tenantId = tenant.getId();
        ReentrantLock lock = refreshLocks.computeIfAbsent(tenantId, key -> new ReentrantLock());
        lock.lock();
        try {
            log.info("Starting dataset cache refresh for tenant {}...", tenantId);
            // Passing the previous snapshot lets failed detail calls reuse old entries and stops
            // an empty list from wiping the cache.
            DatasetSnapshot previous = snapshots.get(tenantId);
            SnapshotLoadResult result = loadSnapshot(tenant, previous);
            snapshots.put(tenantId, result.snapshot());
            lastRefreshTimes.put(tenantId, Instant.now());
            // PARTIAL covers three cases: reused old entries, skipped new datasets, or a kept
            // snapshot after an empty list.
            RefreshStatus status = result.partial() ? RefreshStatus.PARTIAL : RefreshStatus.SUCCESS;
            log.info("Dataset cache refresh finished for tenant {}: datasetsLoaded={}, status={}",
                    tenantId, result.snapshot().entries().size(), status);
            return status;
        } catch (Exception e) {
            log.warn("Failed to refresh dataset cache for tenant {}: {}", tenantId, e.getMessage(), e);
            return RefreshStatus.FAILED;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Taking the same lock makes eviction wait for an in-flight refresh. The next page() call for
     * the tenant lazy-warms again.
     */
    public void evictTenant(String tenantId) {
        ReentrantLock lock = refreshLocks.computeIfAbsent(tenantId, key -> new ReentrantLock());
        lock.lock();
        try {
            snapshots.remove(tenantId);
            lastRefreshTimes.remove(tenantId);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Stores the entries sorted by name without any upstream call and without taking the tenant
     * lock.
     */
    public void seedForTest(String tenantId, List<DatasetEntry> entries) {
        snapshots.put(tenantId, DatasetSnapshot.of(entries));
        lastRefreshTimes.put(tenantId, Instant.now());
    }

    /**
     * Also drops the locks, so later calls create new ones.
     */
    public void clearForTest() {
        snapshots.clear();
        lastRefreshTimes.clear();
        refreshLocks.clear();
    }

    /**
     * Null when the tenant was never loaded or has been evicted.
     */
    public Instant getLastRefreshTime(String tenantId) {
        return lastRefreshTimes.get(tenantId);
    }

    /**
     * Reads the list from upstream on every call and neither consults nor updates the snapshot
     * cache; upstream errors propagate.
     */
    public DatasetExactIndex loadExactIndexFromList(TenantConfig tenant) {
        return buildExactIndex(fetchDisplayNames(tenant).displayNames());
    }

    /**
     * Trims names and display names. Blank names are skipped, and blank display names are stored
     * as null and left out of the reverse index. One display name can map to several names: "
     * Sales " on datasets a and b gives {"Sales": {a, b}}. When two names trim to the same value,
     * the later one wins in byName.
     */
    private DatasetExactIndex buildExactIndex(Map<String, String> nameToDisplayName) {
        Map<String, DatasetExactEntry> byName = new LinkedHashMap<>();
        Map<String, Set<String>> byDisplayName = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : nameToDisplayName.entrySet()) {
            String canonicalName = canonical(entry.getKey());
            if (canonicalName == null) {
                continue;
            }

            String canonicalDisplayName = canonical(entry.getValue());
            byName.put(canonicalName, new DatasetExactEntry(canonicalName, canonicalDisplayName));
            if (canonicalDisplayName != null) {
                byDisplayName.computeIfAbsent(canonicalDisplayName, ignored -> new LinkedHashSet<>())
                        .add(canonicalName);
            }
        }
        // Map.copyOf does not keep insertion order, so the returned maps are immutable and
        // unordered.
        return new DatasetExactIndex(Map.copyOf(byName), immutableDisplayNameOwners(byDisplayName));
    }

    /**
     * Lazily warms like page(), then returns an immutable, unordered copy.
     */
    public Map<String, String> listAllNameToDisplay(TenantConfig tenant) {
        DatasetSnapshot snapshot = snapshots.get(tenant.getId());
        if (snapshot == null) {
            snapshot = ensureSnapshot(tenant);
        }
        Map<String, String> nameToDisplay = new LinkedHashMap<>();
        for (DatasetEntry entry : snapshot.entries()) {
            nameToDisplay.put(entry.name(), entry.displayName());
        }
        return Map.copyOf(nameToDisplay);
    }

    /**
     * Cache-only; an unknown tenant gives an empty map.
     */
    public Map<String, String> listCachedNameToDisplay(String tenantId) {
        DatasetSnapshot snapshot = snapshots.getOrDefault(tenantId, DatasetSnapshot.empty());
        Map<String, String> nameToDisplay = new LinkedHashMap<>();
        for (DatasetEntry entry : snapshot.entries()) {
            nameToDisplay.put(entry.name(), entry.displayName());
        }
        return Map.copyOf(nameToDisplay);
    }

    /**
     * Gives running and queued detail fetches up to five seconds, then interrupts them. An
     * interrupt during the wait also forces shutdown and restores the thread's interrupt flag.
     */
    @PreDestroy
    public void shutdown() {
        detailExecutor.shutdown();
        try {
            if (!detailExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                detailExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            detailExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Double-checked: concurrent first requests all wait on the lock, one loads, and the rest find
     * its snapshot on the recheck.
     */
    private DatasetSnapshot ensureSnapshot(TenantConfig tenant) {
        String tenantId = tenant.getId();
        DatasetSnapshot existing = snapshots.get(tenantId);
        if (existing != null) {
            return existing;
        }

        ReentrantLock lock = refreshLocks.computeIfAbsent(tenantId, key -> new ReentrantLock());
        lock.lock();
        try {
            DatasetSnapshot current = snapshots.get(tenantId);
            if (current != null) {
                return current;
            }

            // With no previous snapshot there is nothing to reuse, so any failed detail call fails
            // the whole load.
            SnapshotLoadResult loaded = loadSnapshot(tenant, null);
            snapshots.put(tenantId, loaded.snapshot());
            lastRefreshTimes.put(tenantId, Instant.now());
            log.info("Dataset cache lazy-warm finished for tenant {}: datasetsLoaded={}, status={}",
                    tenantId, loaded.snapshot().entries().size(), loaded.partial() ? RefreshStatus.PARTIAL : RefreshStatus.SUCCESS);
            return loaded.snapshot();
        } catch (RuntimeException e) {
            log.warn("Failed to lazy-warm dataset cache for tenant {}: {}", tenantId, e.getMessage(), e);
            throw e;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Combines the list read with parallel detail reads. Each dataset ends up fresh, preserved
     * from the previous snapshot, or skipped. If there is no usable previous snapshot, one failure
     * throws instead.
     */
    private SnapshotLoadResult loadSnapshot(TenantConfig tenant, DatasetSnapshot previousSnapshot) {
        DisplayNameLoadResult displayNameLoadResult = fetchDisplayNames(tenant);
        Map<String, String> displayNames = displayNameLoadResult.displayNames();
        log.info("Fetched dataset list for tenant {}: datasetCount={}, pagesRequested={}",
                tenant.getId(), displayNames.size(), displayNameLoadResult.pagesRequested());
        // An empty list keeps a non-empty previous snapshot, marked partial; otherwise the result
        // is an empty snapshot that is not partial.
        if (displayNames.isEmpty()) {
            if (previousSnapshot != null && !previousSnapshot.entries().isEmpty()) {
                log.warn("Keeping previous dataset cache snapshot for tenant {} because dataset list refresh returned empty",
                        tenant.getId());
                return new SnapshotLoadResult(previousSnapshot, true);
            }
            log.info("Dataset list refresh returned empty for tenant {}", tenant.getId());
            return new SnapshotLoadResult(DatasetSnapshot.empty(), false);
        }

        Map<String, DatasetEntry> previousEntries = previousSnapshot == null ? Map.of() : previousSnapshot.byName();

        List<CompletableFuture<DatasetLoadResult>> futures = new ArrayList<>(displayNames.size());
        for (Map.Entry<String, String> entry : displayNames.entrySet()) {
            String datasetName = entry.getKey();
            String fallbackDisplayName = entry.getValue();
            DatasetEntry previousEntry = previousEntries.get(datasetName);
            // fetchDataset catches every Exception, so failures come back as result values rather
            // than as exceptional futures.
            futures.add(CompletableFuture.supplyAsync(
                    () -> fetchDataset(tenant, datasetName, fallbackDisplayName, previousEntry),
                    detailExecutor));
        }

        List<DatasetSummaryBuilder.DatasetSource> freshSources = new ArrayList<>(displayNames.size());
        List<DatasetEntry> preservedEntries = new ArrayList<>();
        int skippedNewDatasets = 0;
        boolean partial = false;
        // Results are joined in list order. Example: the previous snapshot has a and b, the list
        // returns a, b and c, and the detail calls for b and c fail. Then a is fresh, b is
        // preserved and c is skipped, with partial = true. With no non-empty previous snapshot,
        // the first failure in list order aborts the load.
        for (CompletableFuture<DatasetLoadResult> future : futures) {
            DatasetLoadResult result = future.join();
            if (result.source() != null) {
                freshSources.add(result.source());
                continue;
            }
            if (result.preservedEntry() != null) {
                preservedEntries.add(result.preservedEntry());
                partial = true;
                continue;
            }
            if (previousSnapshot != null && !previousSnapshot.entries().isEmpty()) {
                skippedNewDatasets++;
                partial = true;
                continue;
            }
            throw rethrow(result.failure());
        }

        if (skippedNewDatasets > 0) {
            log.warn("Skipped {} new dataset(s) for tenant {} because detail refresh failed",
                    skippedNewDatasets, tenant.getId());
        }

        List<DatasetEntry> merged = new ArrayList<>(freshSources.size() + preservedEntries.size());
        // Fresh sources go through the summary builder, preserved entries are reused as they are,
        // and DatasetSnapshot.of sorts the merged list by name.
        merged.addAll(summaryBuilder.build(freshSources));
        merged.addAll(preservedEntries);
        log.info("Built dataset cache snapshot for tenant {}: datasetsLoaded={}, fresh={}, preserved={}, skippedNew={}, partial={}",
                tenant.getId(), merged.size(), freshSources.size(), preservedEntries.size(), skippedNewDatasets, partial);
        return new SnapshotLoadResult(DatasetSnapshot.of(merged), partial);
    }

    /**
     * Pages from 1 until a page is empty, a page is short, or 50 pages have been read. Example:
     * 450 datasets give 200, 200, 50 rows, stopping after pagesRequested = 3; exactly 400 also
     * gives 3, because page 3 comes back empty. Rows without a name are skipped, the first display
     * name seen for a repeated name is kept, and a missing display name becomes "".
     */
    private DisplayNameLoadResult fetchDisplayNames(TenantConfig tenant) {
        Map<String, String> out = new LinkedHashMap<>();
        int pagesRequested = 0;
        for (int page = 1; page <= LIST_MAX_PAGES; page++) {
            pagesRequested++;
            JsonNode data = requireSuccess(
                    canDatasetClient.fetchDatasetList(tenant, null, page, LIST_PAGE_SIZE, null, null));
            JsonNode datasetList = data.path("datasetList");
            if (!datasetList.isArray() || datasetList.isEmpty()) {
                break;
            }
            for (JsonNode dataset : datasetList) {
                String name = dataset.path("name").asText("");
                if (name.isEmpty()) {
                    continue;
                }
                out.putIfAbsent(name, dataset.path("displayName").asText(""));
            }
            // The short-page test counts raw rows, including unnamed ones that were skipped.
            if (datasetList.size() < LIST_PAGE_SIZE) {
                break;
            }
        }
        return new DisplayNameLoadResult(out, pagesRequested);
    }

    /**
     * Runs on a detail pool thread.
     */
    private DatasetLoadResult fetchDataset(TenantConfig tenant,
                                           String datasetName,
                                           String fallbackDisplayName,
                                           DatasetEntry previousEntry) {
        try {
            JsonNode data = requireSuccess(
                    canDatasetClient.fetchDatasetInfo(tenant, datasetName, null, null));
            List<DatasetSummaryBuilder.DatasetColumn> columns = new ArrayList<>();
            JsonNode columnArray = data.path("columns");
            if (columnArray.isArray()) {
                for (JsonNode column : columnArray) {
                    columns.add(new DatasetSummaryBuilder.DatasetColumn(
                            column.path("name").asText(""),
                            column.path("displayName").asText(""),
                            column.path("type").asText(""),
                            column.path("originDataType").asText("")));
                }
            }
            // A blank display name from the detail call falls back to the one from the list.
            String displayName = data.path("displayName").asText("");
            return DatasetLoadResult.fresh(new DatasetSummaryBuilder.DatasetSource(
                    datasetName,
                    displayName.isBlank() ? fallbackDisplayName : displayName,
                    List.copyOf(columns)));
        } catch (Exception e) {
            log.warn("Failed to fetch dataset info for tenant {} dataset {}: {}",
                    tenant.getId(), datasetName, e.getMessage());
            // Only the message is logged, with no stack trace. A dataset already in the previous
            // snapshot keeps its old entry.
            if (previousEntry != null) {
                return DatasetLoadResult.preserved(previousEntry);
            }
            return DatasetLoadResult.failed(e);
        }
    }

    /**
     * A null response, or a "success" field that is missing or not true, becomes an
     * UpstreamBusinessException. The returned "data" node may be missing, in which case path
     * lookups on it yield their defaults.
     */
    private JsonNode requireSuccess(JsonNode response) {
        if (response == null) {
            throw new UpstreamBusinessException(UpstreamBusinessException.Source.ANYMETRICS, "No response from API");
        }
        if (!response.path("success").asBoolean(false)) {
            throw new UpstreamBusinessException(UpstreamBusinessException.Source.ANYMETRICS,
                    CanErrorMessageExtractor.extractAnymetricsErrorMessage(response));
        }
        return response.path("data");
    }

	/**
	 * searchText is the only field page() matches keywords against.
	 */
	public record DatasetEntry(String name, String displayName, String summary, String searchText) {

	}

	public record DatasetExactEntry(String name, String displayName) {

	}

	/**
	 * Keys are trimmed values; byDisplayName lists every name that shares a display name.
	 */
	public record DatasetExactIndex(
			Map<String, DatasetExactEntry> byName,
			Map<String, Set<String>> byDisplayName) {

	}

	/**
	 * found is false when the page starts past the last match, which includes the case of no
	 * matches at all.
	 */
	public record DatasetPage(List<DatasetEntry> page, boolean hasNext, boolean found) {

		static DatasetPage notFound() {
			return new DatasetPage(List.of(), false, false);
		}
	}

	public enum RefreshStatus {
		SUCCESS, PARTIAL, FAILED
	}

	/**
	 * Built through of(), so entries are sorted by name.
	 */
	private record DatasetSnapshot(List<DatasetEntry> entries) {

		static DatasetSnapshot empty() {
			return new DatasetSnapshot(List.of());
		}

		static DatasetSnapshot of(List<DatasetEntry> entries) {
			List<DatasetEntry> sorted = new ArrayList<>(entries);
			sorted.sort(Comparator.comparing(DatasetEntry::name));
			return new DatasetSnapshot(List.copyOf(sorted));
		}

		/**
		 * Builds a new mutable map on each call.
		 */
		Map<String, DatasetEntry> byName() {
			Map<String, DatasetEntry> out = new LinkedHashMap<>();
			for (DatasetEntry entry : entries) {
				out.put(entry.name(), entry);
			}
			return out;
		}

		/**
		 * Filters, then slices. Example: 25 matches with pageSize 10 and pageNum 3 gives from 20
		 * to 25 with hasNext false; pageNum 4 gives from 30 ≥ 25, so notFound. pageNum 0 or below
		 * clamps from to 0, which returns the first page.
		 */
		DatasetPage page(String normalizedKeyword,
						List<String> queryTokens,
						int pageNum,
						int pageSize,
						Set<String> whitelist) {
			List<DatasetEntry> filtered = new ArrayList<>();
			for (DatasetEntry entry : entries) {
				// A null whitelist means no whitelist filter.
				if (whitelist != null && !whitelist.contains(entry.name())) {
					continue;
				}
				if (!matches(entry.searchText(), normalizedKeyword, queryTokens)) {
					continue;
				}
				filtered.add(entry);
			}
			int total = filtered.size();
			int from = Math.max(0, (pageNum - 1) * pageSize);
			if (from >= total) {
				return DatasetPage.notFound();
			}
			int to = Math.min(total, from + pageSize);
			return new DatasetPage(List.copyOf(filtered.subList(from, to)), to < total, true);
		}

		/**
		 * An empty keyword matches everything. If the normalized keyword is not a contiguous
		 * substring, the entry still matches when every analyzer token appears somewhere in the
		 * text, in any order.
		 */
		private static boolean matches(String searchText, String normalizedKeyword, List<String> queryTokens) {
			if (normalizedKeyword.isEmpty()) {
				return true;
			}
			if (searchText.contains(normalizedKeyword)) {
				return true;
			}
			if (queryTokens.isEmpty()) {
				return false;
			}
			for (String t : queryTokens) {
				if (!searchText.contains(t)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Each factory sets exactly one of the three fields.
	 */
	private record DatasetLoadResult(DatasetSummaryBuilder.DatasetSource source,
									 DatasetEntry preservedEntry,
									 Exception failure) {

		static DatasetLoadResult fresh(DatasetSummaryBuilder.DatasetSource source) {
			return new DatasetLoadResult(source, null, null);
		}

		static DatasetLoadResult preserved(DatasetEntry preservedEntry) {
			return new DatasetLoadResult(null, preservedEntry, null);
		}

		static DatasetLoadResult failed(Exception failure) {
			return new DatasetLoadResult(null, null, failure);
		}
	}

	private record DisplayNameLoadResult(Map<String, String> displayNames, int pagesRequested) {
	}

	private record SnapshotLoadResult(DatasetSnapshot snapshot, boolean partial) {
	}

	/**
	 * Returns rather than throws so callers can write throw rethrow(...); checked exceptions are
	 * wrapped.
	 */
	private static RuntimeException rethrow(Exception failure) {
		if (failure instanceof RuntimeException runtimeException) {
			return runtimeException;
		}
		return new RuntimeException(failure);
	}

	/**
	 * Set.copyOf and Map.copyOf give unordered, immutable copies.
	 */
	private static Map<String, Set<String>> immutableDisplayNameOwners(Map<String, Set<String>> raw) {
		Map<String, Set<String>> out = new LinkedHashMap<>();
		for (Map.Entry<String, Set<String>> entry : raw.entrySet()) {
			out.put(entry.getKey(), Set.copyOf(entry.getValue()));
		}
		return Map.copyOf(out);
	}

	/**
	 * Null or blank input becomes null; anything else is trimmed.
	 */
	private static String canonical(String value) {
		if (value == null) {
			return null;
		}
		String trimmed = value.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}

	/**
	 * Daemon threads do not keep the JVM alive; names take the next number from the shared
	 * counter.
	 */
	private static ExecutorService createDetailExecutor() {
		ThreadFactory threadFactory = runnable -> {
			Thread thread = new Thread(runnable, "dataset-detail-fetch-" + DETAIL_FETCH_COUNTER.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
		return Executors.newFixedThreadPool(DETAIL_FETCH_CONCURRENCY, threadFactory);
	}
}
