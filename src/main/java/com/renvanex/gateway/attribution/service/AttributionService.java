/*
 * Manages a tenant's attribution factors, dimensions and correlations for each metric, checking
 * inputs against the tenant's metric cache before writing through AttributionRepository. Each
 * write takes the tenant's lock before its transaction starts and releases it only after commit or
 * rollback, so the next writer for that tenant reads committed rows. Enabled factor writes and
 * validateFactor first merge the pending factor into the tenant's enabled factor graph and run
 * cycle detection. Id-only update and delete accept an entity of any tenant. The ForMgmt variants
 * also require a matching tenant and metric, and re-read the stored entity. Reads and the
 * in-memory paging of metric summaries take no lock.
 */
package com.renvanex.gateway.attribution.service;

import com.renvanex.gateway.attribution.model.AttributionCorrelation;
import com.renvanex.gateway.attribution.model.AttributionDimension;
import com.renvanex.gateway.attribution.model.AttributionFactor;
import com.renvanex.gateway.attribution.model.AttributionKnowledgeResponse;
import com.renvanex.gateway.attribution.model.AttributionLevel;
import com.renvanex.gateway.attribution.model.AttributionMetricSummary;
import com.renvanex.gateway.attribution.model.AttributionTree;
import com.renvanex.gateway.attribution.repository.AttributionRepository;
import com.renvanex.gateway.metric.model.MetricIndex;
import com.renvanex.gateway.metric.service.MetricCacheService;
import com.renvanex.gateway.shared.exception.GatewayNotFoundException;
import com.renvanex.gateway.shared.exception.GatewayValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

// Writes run inside a transaction while holding a per-tenant lock, so writes for one tenant are serialized within this instance.
@Service
public class AttributionService {
    private static final Logger log = LoggerFactory.getLogger(AttributionService.class);

    private final AttributionRepository repo;
    private final MetricCacheService metricCache;
    private final FactorValidator factorValidator;
    private final FactorCycleDetector cycleDetector;
    private final DimensionValidator dimensionValidator;
    private final CorrelationValidator correlationValidator;
    private final AttributionEnricher enricher;
    private final TransactionTemplate tx;

    /**
     * Holds one lock per tenant id. computeIfAbsent creates it on first use, so concurrent first
     * callers share the same instance. This class never removes an entry. The lock only serializes
     * callers within this JVM, not across instances.
     */
    private final ConcurrentHashMap<String, ReentrantLock> tenantLocks = new ConcurrentHashMap<>();

    public AttributionService(AttributionRepository repo,
                              MetricCacheService metricCache,
                              FactorValidator factorValidator,
                              FactorCycleDetector cycleDetector,
                              DimensionValidator dimensionValidator,
                              CorrelationValidator correlationValidator,
                              AttributionEnricher enricher,
                              PlatformTransactionManager txMgr) {
        this.repo = repo;
        this.metricCache = metricCache;
        this.factorValidator = factorValidator;
        this.cycleDetector = cycleDetector;
        this.dimensionValidator = dimensionValidator;
        this.correlationValidator = correlationValidator;
        this.enricher = enricher;
        // The template uses default settings, so each write joins an active transaction or starts
        // a new one. A runtime exception from the callback rolls the transaction back and
        // propagates to the caller.
        this.tx = new TransactionTemplate(txMgr);
    }

    // ----- write: factor -----

    public String createFactor(String tenantId, String metricName, String name, boolean isDefault,
                               boolean enabled, AttributionTree tree, String remark, String updatedBy) {
        requireNotBlank(tenantId, "tenantId");
        requireNotBlank(metricName, "metricName");
        // Argument and metric checks run before the lock is taken, so a blank argument or an
        // unknown metric fails without waiting on other writers of the tenant.
        requireMetricExists(tenantId, metricName);
        return writeWithTenantLock(tenantId, () -> {
            // The metric map is fetched again for each write, after the lock is held, and the
            // validator checks the tree against the metrics it holds for this tenant.
            MetricCacheService.MetricNameLookup lookup = metricCache.lookupByName(tenantId);
            factorValidator.validate(metricName, tree, lookup.metricByName());
            // The placeholder id matters for the cycle check. A stored factor with the same id
            // would be replaced instead of the new one being added. updatedAt is 0 because
            // nothing is stored yet.
            AttributionFactor pending = new AttributionFactor("pending", tenantId, metricName, name,
                    isDefault, enabled, tree, remark, 0L, updatedBy);
            // A disabled factor skips the cycle check entirely. The check runs later, when an
            // update sets enabled to true.
            if (enabled) {
                // only enabled factors participate in the cycle graph
                runCycleCheck(tenantId, pending);
            }
            String id = repo.insertFactor(tenantId, metricName, name, isDefault, enabled, tree, remark, updatedBy);
            // The row is inserted first so that clearFactorDefaultsExcept can spare it by its new
            // id. Both calls run in the same transaction, so a failure in either undoes both.
            if (isDefault) {
                repo.clearFactorDefaultsExcept(tenantId, metricName, id); // keep a single default per metric
            }
            log.info("attribution factor create [tenant={}, metric={}, id={}] by {}", tenantId, metricName, id, updatedBy);
            return id;
        });
    }

    /**
     * Loads the factor by id alone, outside the lock, and raises GatewayNotFoundException before
     * any lock if the id is missing. If the row vanishes before the update runs, the affected-row
     * check in the private overload catches it.
     */
    public void updateFactor(String id, String name, boolean isDefault, boolean enabled,
                              AttributionTree tree, String remark, String updatedBy) {
        updateFactor(requireFactor(id), name, isDefault, enabled, tree, remark, updatedBy);
    }

    /**
     * Uses the same id-only lookup as updateFactor, so no tenant or metric match is required.
     */
    public void deleteFactor(String id) {
        deleteFactor(requireFactor(id));
    }

    // Tenant- and metric-scoped wrappers that reject entities of another tenant or metric.
    public AttributionFactor createFactorForMgmt(String tenantId, String metricName, String name, boolean isDefault,
                                                 boolean enabled, AttributionTree tree, String remark, String updatedBy) {
        // The re-read runs after writeWithTenantLock has returned, outside the lock and the write
        // transaction. It therefore returns the row as the repository gives it back, not the
        // request values.
        String id = createFactor(tenantId, metricName, name, isDefault, enabled, tree, remark, updatedBy);
        return requireFactorForMgmt(tenantId, metricName, id);
    }

    public AttributionFactor updateFactorForMgmt(String tenantId, String metricName, String id, String name,
                                                 boolean isDefault, boolean enabled, AttributionTree tree,
                                                 String remark, String updatedBy) {
        // The match check runs before the update and the re-read after it, both against the given
        // tenant and metric. An id belonging to another tenant or metric fails with not-found
        // before anything is written.
        updateFactor(requireFactorForMgmt(tenantId, metricName, id), name, isDefault, enabled, tree, remark, updatedBy);
        return requireFactorForMgmt(tenantId, metricName, id);
    }

    /**
     * This three-argument overload of deleteFactor deletes only when the tenant and metric match
     * the stored factor; otherwise it raises not-found.
     */
    public void deleteFactor(String tenantId, String metricName, String id) {
        deleteFactor(requireFactorForMgmt(tenantId, metricName, id));
    }

    // ----- write: dimension -----

    public String createDimension(String tenantId, String metricName, String name, boolean isDefault,
                                  boolean enabled, List<AttributionLevel> levels, String remark, String updatedBy) {
        requireNotBlank(tenantId, "tenantId");
        requireNotBlank(metricName, "metricName");
        requireMetricExists(tenantId, metricName);
        return writeWithTenantLock(tenantId, () -> {
            MetricCacheService.MetricNameLookup lookup = metricCache.lookupByName(tenantId);
            // Only the level list is validated, against the tenant's map of dimension names to
            // display names. The name and remark pass through unchecked.
            dimensionValidator.validate(levels, lookup.dimDisplayByName());
            // Dimensions get no cycle check. The default reset follows the insert for the same
            // reason as in createFactor.
            String id = repo.insertDimension(tenantId, metricName, name, isDefault, enabled, levels, remark, updatedBy);
            if (isDefault) {
                repo.clearDimensionDefaultsExcept(tenantId, metricName, id); // keep a single default per metric
            }
            log.info("attribution dimension create [tenant={}, metric={}, id={}] by {}", tenantId, metricName, id, updatedBy);
            return id;
        });
    }

    public void updateDimension(String id, String name, boolean isDefault, boolean enabled,
                                 List<AttributionLevel> levels, String remark, String updatedBy) {
        // Performs an id-only lookup before the lock, mirroring updateFactor.
        updateDimension(requireDimension(id), name, isDefault, enabled, levels, remark, updatedBy);
    }

    public void deleteDimension(String id) {
        deleteDimension(requireDimension(id));
    }

    public AttributionDimension createDimensionForMgmt(String tenantId, String metricName, String name,
                                                       boolean isDefault, boolean enabled,
                                                       List<AttributionLevel> levels, String remark, String updatedBy) {
        String id = createDimension(tenantId, metricName, name, isDefault, enabled, levels, remark, updatedBy);
        return requireDimensionForMgmt(tenantId, metricName, id);
    }

    public AttributionDimension updateDimensionForMgmt(String tenantId, String metricName, String id, String name,
                                                       boolean isDefault, boolean enabled,
                                                       List<AttributionLevel> levels, String remark, String updatedBy) {
        updateDimension(requireDimensionForMgmt(tenantId, metricName, id), name, isDefault, enabled, levels, remark, updatedBy);
        return requireDimensionForMgmt(tenantId, metricName, id);
    }

    public void deleteDimension(String tenantId, String metricName, String id) {
        deleteDimension(requireDimensionForMgmt(tenantId, metricName, id));
    }

    // ----- write: correlation (no default concept) -----

    public String createCorrelation(String tenantId, String metricName, String relatedMetric,
                                    String direction, String description, boolean enabled, String updatedBy) {
        requireNotBlank(tenantId, "tenantId");
        requireNotBlank(metricName, "metricName");
        requireMetricExists(tenantId, metricName);
        // Correlations have no default flag, so only validation and the insert run inside the
        // lock.
        return writeWithTenantLock(tenantId, () -> {
            MetricCacheService.MetricNameLookup lookup = metricCache.lookupByName(tenantId);
            correlationValidator.validate(metricName, relatedMetric, direction, lookup.metricByName());
            // Duplicates are not looked up beforehand. A repeated (metric, relatedMetric) pair is
            // left to the repository, which reports it as a DuplicateKeyException that is caught
            // here.
            try {
                String id = repo.insertCorrelation(tenantId, metricName, relatedMetric, direction,
                        description, enabled, updatedBy);
                log.info("attribution correlation create [tenant={}, metric={}, related={}, id={}] by {}",
                        tenantId, metricName, relatedMetric, id, updatedBy);
                return id;
            } catch (DuplicateKeyException dup) {
                // The exception escapes the transaction callback, so TransactionTemplate rolls
                // back first. The caller then sees a validation error naming the pair, for example
                // "duplicate correlation: (revenue, orders) already exists".
                throw new GatewayValidationException(
                        "duplicate correlation: (" + metricName + ", " + relatedMetric + ") already exists");
            }
        });
    }

    public void updateCorrelation(String id, String direction, String description,
                                   boolean enabled, String updatedBy) {
        // The metric names of a correlation cannot change through this path; only direction,
        // description and enabled are written.
        updateCorrelation(requireCorrelation(id), direction, description, enabled, updatedBy);
    }

    public void deleteCorrelation(String id) {
        deleteCorrelation(requireCorrelation(id));
    }

    public AttributionCorrelation createCorrelationForMgmt(String tenantId, String metricName, String relatedMetric,
                                                           String direction, String description, boolean enabled,
                                                           String updatedBy) {
        String id = createCorrelation(tenantId, metricName, relatedMetric, direction, description, enabled, updatedBy);
        return requireCorrelationForMgmt(tenantId, metricName, id);
    }

    public AttributionCorrelation updateCorrelationForMgmt(String tenantId, String metricName, String id,
                                                           String direction, String description, boolean enabled,
                                                           String updatedBy) {
        updateCorrelation(requireCorrelationForMgmt(tenantId, metricName, id), direction, description, enabled, updatedBy);
        return requireCorrelationForMgmt(tenantId, metricName, id);
    }

    public void deleteCorrelation(String tenantId, String metricName, String id) {
        deleteCorrelation(requireCorrelationForMgmt(tenantId, metricName, id));
    }

    // Validation only: runs the same factor checks as the write path, without a transaction or any write,
    // under the same per-tenant lock.
    public void validateFactor(String tenantId, String metricName, AttributionTree tree) {
        requireNotBlank(tenantId, "tenantId");
        requireNotBlank(metricName, "metricName");
        requireMetricExists(tenantId, metricName);
        // Takes the same tenant lock as writes but opens no transaction, so reading the factor
        // graph does not interleave with another write of this tenant in this instance.
        ReentrantLock lock = tenantLocks.computeIfAbsent(tenantId, k -> new ReentrantLock());
        lock.lock();
        try {
            MetricCacheService.MetricNameLookup lookup = metricCache.lookupByName(tenantId);
            factorValidator.validate(metricName, tree, lookup.metricByName());
            // in-memory pending factor with a placeholder id, checked as if enabled
            AttributionFactor pending = new AttributionFactor("__validate__", tenantId, metricName,
                    "__validate__", false, true, tree, null, 0L, null);
            runCycleCheck(tenantId, pending);
        } finally {
            lock.unlock();
        }
    }

    // ----- tenant cascade -----

    /**
     * Deletes all attribution factors, dimensions and correlations of a tenant.
     */
    public void onTenantDeleted(String tenantId) {
        // Deletes factors, then dimensions, then correlations in one transaction under the tenant
        // lock, so if any delete throws, all three roll back. No blank check runs on tenantId
        // here.
        writeWithTenantLock(tenantId, () -> {
            int f = repo.deleteFactorsByTenant(tenantId);
            int d = repo.deleteDimensionsByTenant(tenantId);
            int c = repo.deleteCorrelationsByTenant(tenantId);
            log.info("Cascade-deleted attribution: factors={}, dims={}, corrs={} for tenant {}",
                    f, d, c, tenantId);
            return null;
        });
    }

    // ----- read: embed -----

    /** Reads the enriched attribution knowledge of a metric; an unknown metric raises a validation error. */
    public AttributionKnowledgeResponse readKnowledge(String tenantId, String metricName,
                                                      String knowledgeType, boolean onlyDefault, boolean includeDisabled) {
        // The metric check consults only the cache, so configured rows for a metric missing from
        // the cache are never returned here.
        if (metricCache.getMetricByName(tenantId, metricName) == null) {
            throw new GatewayValidationException("unknown metric: " + metricName);
        }
        boolean onlyEnabled = !includeDisabled;
        // The three queries are separate repository calls made without the tenant lock. They
        // filter only by the enabled flag.
        List<AttributionFactor> factors = repo.findFactorsByMetric(tenantId, metricName, onlyEnabled);
        List<AttributionDimension> dims = repo.findDimensionsByMetric(tenantId, metricName, onlyEnabled);
        List<AttributionCorrelation> cors = repo.findCorrelationsByMetric(tenantId, metricName, onlyEnabled);
        // The enricher receives the raw lists plus the tenant's metric lookup, and applies
        // knowledgeType and onlyDefault itself.
        return enricher.enrich(metricName, factors, dims, cors, metricCache.lookupByName(tenantId), knowledgeType, onlyDefault);
    }

    // An unknown metric is reported inside the knowledge response instead of being thrown.
    public AttributionKnowledgeResponse readKnowledgeSoft(String tenantId, String metricName,
                                                          String knowledgeType, boolean onlyDefault) {
        if (metricCache.getMetricByName(tenantId, metricName) == null) {
            // Returns a response carrying the error instead of throwing. Otherwise it delegates
            // with includeDisabled false, so only enabled entities are read.
            return enricher.emptyWithError(metricName, "unknown metric");
        }
        return readKnowledge(tenantId, metricName, knowledgeType, onlyDefault, false);
    }

    public java.util.List<String> listConfiguredMetricNames(String tenantId) {
        // Returns the names of metrics that have attribution rows for the tenant, as stored; they
        // need not still exist in the metric cache.
        return repo.findConfiguredMetricNames(tenantId);
    }

    public java.util.List<AttributionMetricSummary> listConfiguredMetricSummaries(String tenantId) {
        var lookup = metricCache.lookupByName(tenantId);
        var names = listConfiguredMetricNames(tenantId);
        var out = new java.util.ArrayList<AttributionMetricSummary>(names.size());
        for (String name : names) {
            // A configured name absent from the tenant's metric map yields a null display name and
            // sets the last flag to true. For example, a name gmv with no cache entry becomes
            // (gmv, null, true).
            MetricIndex m = lookup.metricByName().get(name);
            out.add(new AttributionMetricSummary(
                    name,
                    m == null ? null : m.displayName(),
                    m == null));
        }
        return out;
    }

    public PagedMetricSummaries listConfiguredMetricSummaries(String tenantId, String keyword,
                                                              int pageNumber, int pageSize) {
        // Builds every summary before filtering and paging in memory, so each call costs the full
        // list regardless of page size.
        List<AttributionMetricSummary> all = listConfiguredMetricSummaries(tenantId);
        String needle = normalizeNeedle(keyword);
        // A null or whitespace-only keyword normalizes to empty and skips filtering. Any other
        // keyword matches case-insensitively against the name or the display name.
        List<AttributionMetricSummary> filtered = needle.isEmpty() ? all
                : all.stream()
                .filter(m -> containsKeyword(m.metricName(), m.metricDisplayName(), needle))
                .toList();
        int total = filtered.size();
        int effectivePage = normalizePageNumber(pageNumber);
        int effectiveSize = normalizePageSize(pageSize);
        // Example: 120 matches at page 3 with size 50 give from 100, to 120 and hasNext false.
        // Page 5 gives from 120 and to 120, which returns an empty page rather than an error.
        int from = pageStart(effectivePage, effectiveSize, total);
        int to = pageEnd(from, effectiveSize, total);
        boolean hasNext = to < total;
        // items is a subList view over filtered, not a copy.
        return new PagedMetricSummaries(total, effectivePage, effectiveSize, hasNext, filtered.subList(from, to));
    }

    private AttributionFactor requireFactor(String id) {
        AttributionFactor f = repo.findFactorById(id);
        if (f == null) throw new GatewayNotFoundException("attribution not found");
        return f;
    }

    /**
     * Runs the same validation and cycle check as createFactor, but uses the stored id so that
     * runCycleCheck replaces the old version of this factor in the graph instead of adding a
     * second copy.
     */
    private void updateFactor(AttributionFactor existing, String name, boolean isDefault,
                               boolean enabled, AttributionTree tree, String remark, String updatedBy) {
        writeWithTenantLock(existing.tenantId(), () -> {
            MetricCacheService.MetricNameLookup lookup = metricCache.lookupByName(existing.tenantId());
            // The metric comes from the stored row, so an update cannot move a factor to another
            // metric, and the metric is not re-checked against the cache.
            factorValidator.validate(existing.metricName(), tree, lookup.metricByName());
            // pending keeps the existing id, tenant and metric for the cycle check
            AttributionFactor pending = new AttributionFactor(existing.id(), existing.tenantId(),
                    existing.metricName(), name, isDefault, enabled, tree, remark, 0L, updatedBy);
            // Setting enabled to false skips the check, matching createFactor, where only enabled
            // factors take part in the graph.
            if (enabled) {
                runCycleCheck(existing.tenantId(), pending);
            }
            int affected = repo.updateFactor(existing.id(), name, isDefault, enabled, tree, remark, updatedBy);
            if (affected == 0) {
                throw new GatewayNotFoundException("attribution not found"); // race or missing row
            }
            // The reset runs after the row is updated and spares this id. When isDefault is false,
            // other defaults are left untouched.
            if (isDefault) {
                repo.clearFactorDefaultsExcept(existing.tenantId(), existing.metricName(), existing.id());
            }
            log.info("attribution factor update [tenant={}, metric={}, id={}] by {}",
                    existing.tenantId(), existing.metricName(), existing.id(), updatedBy);
            return null;
        });
    }

    /**
     * Deletion runs no validator or cycle check; only the affected-row count is checked.
     */
    private void deleteFactor(AttributionFactor existing) {
        writeWithTenantLock(existing.tenantId(), () -> {
            int affected = repo.deleteFactor(existing.id());
            if (affected == 0) throw new GatewayNotFoundException("attribution not found");
            log.info("attribution factor delete [tenant={}, id={}]", existing.tenantId(), existing.id());
            return null;
        });
    }

    /**
     * total counts the filtered items across all pages. pageNumber and pageSize hold the
     * normalized values actually used, not the requested ones.
     */
    public record PagedMetricSummaries(int total, int pageNumber, int pageSize, boolean hasNext,
                                        List<AttributionMetricSummary> items) {
    }

    private int normalizePageNumber(int pageNumber) {
        // Zero or negative page numbers become page 1.
        return Math.max(1, pageNumber);
    }

    private int normalizePageSize(int pageSize) {
        // Zero or negative sizes fall back to DEFAULT_PAGE_SIZE, and large sizes are not capped.
        return pageSize <= 0 ? DEFAULT_PAGE_SIZE : pageSize;
    }

    private static final int DEFAULT_PAGE_SIZE = 50;

    private int pageStart(int pageNumber, int pageSize, int total) {
        // The offset is computed in long so that large page numbers cannot overflow. Page
        // 50,000,001 with size 100 gives 5,000,000,000, above Integer.MAX_VALUE, which then clamps
        // to total.
        long offset = (long) (pageNumber - 1) * pageSize;
        if (offset >= total) {
            return total;
        }
        return (int) offset;
    }

    private int pageEnd(int from, int pageSize, int total) {
        // Long addition stops from plus pageSize overflowing when pageSize is near
        // Integer.MAX_VALUE. The end is clamped to total, so from 100, size 50 and total 120 give
        // 120.
        long endExclusive = (long) from + pageSize;
        if (endExclusive >= total) {
            return total;
        }
        return (int) endExclusive;
    }

    private String normalizeNeedle(String keyword) {
        // Locale.ROOT keeps lower-casing independent of the server's default locale. The needle is
        // lower-cased once here, and each candidate is lower-cased in containsKeyword.
        return keyword == null ? "" : keyword.trim().toLowerCase(java.util.Locale.ROOT);
    }

    private boolean containsKeyword(String metricName, String displayName, String needle) {
        // A null name or display name simply fails to match, and a match on either field is
        // enough.
        return (metricName != null && metricName.toLowerCase(java.util.Locale.ROOT).contains(needle))
                || (displayName != null && displayName.toLowerCase(java.util.Locale.ROOT).contains(needle));
    }

    private AttributionFactor requireFactorForMgmt(String tenantId, String metricName, String id) {
        AttributionFactor f = repo.findFactorById(id);
        // A row of another tenant or metric gets the same not-found error as a missing row, so
        // callers cannot tell the two cases apart.
        if (f != null && tenantId.equals(f.tenantId()) && metricName.equals(f.metricName())) {
            return f;
        }
        throw new GatewayNotFoundException("attribution not found");
    }

    /**
     * The id-only lookups for dimensions and correlations mirror requireFactor and ignore tenant
     * and metric.
     */
    private AttributionDimension requireDimension(String id) {
        AttributionDimension d = repo.findDimensionById(id);
        if (d == null) throw new GatewayNotFoundException("attribution not found");
        return d;
    }

    private void updateDimension(AttributionDimension existing, String name, boolean isDefault, boolean enabled,
                                 List<AttributionLevel> levels, String remark, String updatedBy) {
        // Follows the same lock, validation and default-reset order as updateFactor, without any
        // cycle check.
        writeWithTenantLock(existing.tenantId(), () -> {
            MetricCacheService.MetricNameLookup lookup = metricCache.lookupByName(existing.tenantId());
            dimensionValidator.validate(levels, lookup.dimDisplayByName());
            int affected = repo.updateDimension(existing.id(), name, isDefault, enabled, levels, remark, updatedBy);
            if (affected == 0) throw new GatewayNotFoundException("attribution not found");
            if (isDefault) {
                repo.clearDimensionDefaultsExcept(existing.tenantId(), existing.metricName(), existing.id());
            }
            log.info("attribution dimension update [tenant={}, metric={}, id={}] by {}",
                    existing.tenantId(), existing.metricName(), existing.id(), updatedBy);
            return null;
        });
    }

    private void deleteDimension(AttributionDimension existing) {
        writeWithTenantLock(existing.tenantId(), () -> {
            int affected = repo.deleteDimension(existing.id());
            if (affected == 0) throw new GatewayNotFoundException("attribution not found");
            log.info("attribution dimension delete [tenant={}, id={}]", existing.tenantId(), existing.id());
            return null;
        });
    }

    private AttributionDimension requireDimensionForMgmt(String tenantId, String metricName, String id) {
        AttributionDimension d = repo.findDimensionById(id);
        if (d != null && tenantId.equals(d.tenantId()) && metricName.equals(d.metricName())) {
            return d;
        }
        throw new GatewayNotFoundException("attribution not found");
    }

    private AttributionCorrelation requireCorrelation(String id) {
        AttributionCorrelation c = repo.findCorrelationById(id);
        if (c == null) throw new GatewayNotFoundException("attribution not found");
        return c;
    }

    private void updateCorrelation(AttributionCorrelation existing, String direction, String description,
                                   boolean enabled, String updatedBy) {
        writeWithTenantLock(existing.tenantId(), () -> {
            // metricName and relatedMetric are not updatable; they are re-validated together with the new direction
            correlationValidator.validate(existing.metricName(), existing.relatedMetric(), direction,
                    metricCache.lookupByName(existing.tenantId()).metricByName());
            int affected = repo.updateCorrelation(existing.id(), direction, description, enabled, updatedBy);
            if (affected == 0) throw new GatewayNotFoundException("attribution not found");
            return null;
        });
    }

    private void deleteCorrelation(AttributionCorrelation existing) {
        writeWithTenantLock(existing.tenantId(), () -> {
            int affected = repo.deleteCorrelation(existing.id());
            if (affected == 0) throw new GatewayNotFoundException("attribution not found");
            log.info("attribution correlation delete [tenant={}, id={}]", existing.tenantId(), existing.id());
            return null;
        });
    }

    private AttributionCorrelation requireCorrelationForMgmt(String tenantId, String metricName, String id) {
        AttributionCorrelation c = repo.findCorrelationById(id);
        if (c != null && tenantId.equals(c.tenantId()) && metricName.equals(c.metricName())) {
            return c;
        }
        throw new GatewayNotFoundException("attribution not found");
    }

    /**
     * Builds the tenant's enabled factor graph with the pending factor in it and runs cycle detection.
     * A stored factor with the same id is replaced by the pending one; otherwise the pending factor is added.
     */
    private void runCycleCheck(String tenantId, AttributionFactor pendingFactor) {
        // all enabled factors of the tenant, across metrics
        List<AttributionFactor> graph = new ArrayList<>(repo.findEnabledFactorsByTenant(tenantId));
        // Example: stored enabled factors A and B plus a pending A' with A's id give [A', B]. A
        // pending factor with a fresh id such as pending gives [A, B, pending].
        boolean replaced = false;
        for (int i = 0; i < graph.size(); i++) {
            // Objects.equals lets ids compare without throwing on null. Only the first match is
            // replaced.
            if (Objects.equals(graph.get(i).id(), pendingFactor.id())) {
                graph.set(i, pendingFactor);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            graph.add(pendingFactor);
        }
        // Callers run this before any insert or update, so an exception from the detector prevents
        // the write and rolls back the surrounding transaction.
        cycleDetector.detect(pendingFactor, graph);
    }

    private <T> T writeWithTenantLock(String tenantId, java.util.function.Supplier<T> op) {
        // ConcurrentHashMap rejects null keys, so a null tenantId fails here with a
        // NullPointerException before any transaction starts.
        ReentrantLock lock = tenantLocks.computeIfAbsent(tenantId, k -> new ReentrantLock());
        lock.lock();
        try {
            // The transaction begins and completes inside the locked region, so commit happens
            // before unlock. The supplier's return value, null for the void operations, is passed
            // back.
            return tx.execute(status -> op.get());
        } finally {
            lock.unlock();
        }
    }

    private void requireNotBlank(String v, String label) {
        // Whitespace-only values count as blank through String.isBlank.
        if (v == null || v.isBlank()) throw new GatewayValidationException(label + " is required");
    }

    /** Rejects a metric unknown to the tenant with a validation error. */
    private void requireMetricExists(String tenantId, String metricName) {
        if (metricCache.getMetricByName(tenantId, metricName) == null) {
            throw new GatewayValidationException("unknown metric: " + metricName);
        }
    }
}
