/*
 * Lists the attribute keys a tenant could pick per group, and reads and stores the tenant's chosen
 * selections. discoverKeys merges the keys found on every cached metric with baseline keys and
 * puts them in group order. getSelections parses the JSON stored on the tenant record.
 * saveSelections validates and serializes the selections, writes them through the repository, and
 * then asks the search service to reload that tenant's attributes.
 */
package com.renvanex.gateway.metric.service;

import com.renvanex.gateway.metric.model.BaselineAttributes;
import com.renvanex.gateway.metric.model.MetricAttributes;
import com.renvanex.gateway.metric.model.MetricIndex;
import com.renvanex.gateway.tenant.model.AttributeGroups;
import com.renvanex.gateway.tenant.model.TenantAttributeSelections;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.renvanex.gateway.tenant.repository.TenantRepository;
import com.renvanex.gateway.tenant.service.AttributeKeysJsonCodec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Metric-domain attribute key service: key discovery from cached metrics, tenant
 * selection persistence and reload of search attributes.
 */
@Service
public class MetricAttributeKeyService {

    private static final Logger log = LoggerFactory.getLogger(MetricAttributeKeyService.class);

    private final MetricCacheService   cacheService;
    private final TenantRepository     tenantRepository;
    private final MetricSearchService  searchService;

    public MetricAttributeKeyService(MetricCacheService cacheService,
                                     TenantRepository tenantRepository,
                                     @Lazy MetricSearchService searchService) {
        this.cacheService      = cacheService;
        this.tenantRepository  = tenantRepository;
        this.searchService     = searchService;
    }

    /**
     * Discover candidate keys per group for the tenant.
     * <p>
     * Sources (both merged):
     * <ol>
     *   <li>The cached metrics' {@code MetricAttributes} groups.</li>
     *   <li>{@link BaselineAttributes#byGroup()} baseline keys per group.</li>
     * </ol>
     * Result is ordered by {@link AttributeGroups#sort}, with all known groups included.
     */
    public Map<String, List<String>> discoverKeys(String tenantId) {
        Collection<MetricIndex> metrics = cacheService.getAllMetrics(tenantId);
        Map<String, TreeSet<String>> tmp = new LinkedHashMap<>();
        for (MetricIndex m : metrics) {
            // Metrics with null attributes count as having no groups.
            MetricAttributes a = m.attributes() != null ? m.attributes() : MetricAttributes.EMPTY;
            for (String g : a.orderedGroupNames()) {
                // Each group's keys go into a TreeSet, so keys from all metrics come out sorted
                // and without duplicates. For example, metric keys {b,a} and {a,c} give [a,b,c].
                tmp.computeIfAbsent(g, k -> new TreeSet<>()).addAll(a.group(g).keySet());
            }
        }
        // Augment with baseline keys.
        BaselineAttributes.byGroup().forEach((g, keys) ->
            tmp.computeIfAbsent(g, k -> new TreeSet<>()).addAll(keys));

        // Stable ordering
        Map<String, List<String>> out = new LinkedHashMap<>();
        // Known groups are added first, so they appear in the result with an empty list even when
        // no metric or baseline supplies keys for them.
        Set<String> all = new LinkedHashSet<>(AttributeGroups.KNOWN_ORDER);
        all.addAll(tmp.keySet());
        for (String g : AttributeGroups.sort(all)) {
            out.put(g, new ArrayList<>(tmp.getOrDefault(g, new TreeSet<>())));
        }
        return out;
    }

    // ── Selection CRUD ───────────────────────────────────────────────────────

    public TenantAttributeSelections getSelections(String tenantId) {
        TenantConfig t = tenantRepository.findById(tenantId);
        // An unknown tenant gets empty selections instead of an error.
        if (t == null) return TenantAttributeSelections.EMPTY;
        return AttributeKeysJsonCodec.parseOrEmpty(t.getMetricAttributeKeysJson());
    }

    /**
     * Persist selections to DB, then reload the tenant's search attributes to apply the changes.
     */
    public void saveSelections(String tenantId, TenantAttributeSelections sel) {
        // Validation and serialization both run before the write, so a failure in either leaves
        // the stored JSON unchanged and skips the reload.
        AttributeKeysJsonCodec.validate(sel);
        String json;
        // Any serialization exception is rethrown unchecked, with the cause kept.
        try { json = AttributeKeysJsonCodec.serialize(sel); }
        catch (Exception e) { throw new IllegalStateException("Failed to serialize selections", e); }
        tenantRepository.updateMetricAttributeKeysJson(tenantId, json);
        // The reload comes after the write, so it runs only once the new JSON has been stored.
        searchService.reloadAttributes(tenantId);
        log.info("Saved attribute selections for tenant {} ({} index keys, {} display keys)",
                tenantId, totalCount(sel.indexKeys()), totalCount(sel.displayKeys()));
    }

    private static int totalCount(Map<String, Set<String>> groups) {
        // Sums set sizes over all groups, e.g. {BUSINESS:{a,b}, X:{c}} gives 3.
        return groups.values().stream().mapToInt(Set::size).sum();
    }
}
