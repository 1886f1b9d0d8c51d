package com.renvanex.gateway.dimension.service;

import com.renvanex.gateway.dimension.model.DimensionAttributes;
import com.renvanex.gateway.dimension.model.DimensionBaselineAttributes;
import com.renvanex.gateway.dimension.model.DimensionInfo;
import com.renvanex.gateway.metric.service.MetricCacheService;
import com.renvanex.gateway.metric.service.MetricSearchService;
import com.renvanex.gateway.tenant.model.AttributeGroups;
import com.renvanex.gateway.tenant.model.TenantAttributeSelections;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.renvanex.gateway.tenant.repository.TenantRepository;
import com.renvanex.gateway.tenant.service.AttributeKeysJsonCodec;

import java.util.ArrayList;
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
 * Discovers the distinct attribute keys present across a tenant's dimensions (grouped), and manages
 * the tenant's dimension-attribute selections (index keys + display keys).
 * <p>
 * Discovery unions the keys actually observed on cached dimensions with the <em>baseline</em>
 * keys ({@link DimensionBaselineAttributes}), so those keys are offered even when the cache
 * happens to be empty.
 * </p>
 */
@Service
public class DimensionAttributeKeyService {

  private static final Logger log = LoggerFactory.getLogger(DimensionAttributeKeyService.class);

  private final MetricCacheService cacheService;
  private final TenantRepository tenantRepository;
  private final MetricSearchService searchService;

  public DimensionAttributeKeyService(MetricCacheService cacheService,
      TenantRepository tenantRepository,
      @Lazy MetricSearchService searchService) {
    this.cacheService = cacheService;
    this.tenantRepository = tenantRepository;
    this.searchService = searchService;
  }

  /**
   * Returns discovered attribute keys grouped by group (ordered by {@link AttributeGroups#sort}),
   * key-sorted. Always includes the known groups and the baseline keys.
   */
  public Map<String, List<String>> discoverKeys(String tenantId) {
    List<DimensionInfo> dims = cacheService.getDistinctDimensions(tenantId);

    // Each group keeps a TreeSet, so keys seen on many dimensions appear once and come out sorted.
    // Group order here does not matter, because the output order comes from AttributeGroups.sort.
    Map<String, TreeSet<String>> tmp = new LinkedHashMap<>();
    for (DimensionInfo d : dims) {
      // A dimension with null attributes adds no keys.
      DimensionAttributes a = d.attributes() != null ? d.attributes() : DimensionAttributes.EMPTY;
      for (String g : a.orderedGroupNames()) {
        tmp.computeIfAbsent(g, k -> new TreeSet<>()).addAll(a.group(g).keySet());
      }
    }
    // Always offer the baseline keys so they're selectable even with an empty cache.
    DimensionBaselineAttributes.byGroup()
            .forEach((g, keys) -> tmp.computeIfAbsent(g, k -> new TreeSet<>()).addAll(keys));

    Map<String, List<String>> out = new LinkedHashMap<>();
    // The known groups are seeded first, so each appears in the result even when no dimension and
    // no baseline key uses it.
    Set<String> all = new LinkedHashSet<>(AttributeGroups.KNOWN_ORDER);
    all.addAll(tmp.keySet());
    for (String g : AttributeGroups.sort(all)) {
      // A group with no keys maps to an empty list, not a missing entry.
      out.put(g, new ArrayList<>(tmp.getOrDefault(g, new TreeSet<>())));
    }
    return out;
  }

  /** The tenant's current dimension selections, or {@link TenantAttributeSelections#EMPTY}. */
  public TenantAttributeSelections getSelections(String tenantId) {
    TenantConfig t = tenantRepository.findById(tenantId);
    if (t == null) {
      return TenantAttributeSelections.EMPTY;
    }
    return AttributeKeysJsonCodec.parseOrEmpty(t.getDimensionAttributeKeysJson());
  }

  /** Validates {@code sel}, persists it, and reloads the tenant's dimension attributes for search. */
  public void saveSelections(String tenantId, TenantAttributeSelections sel) {
    // Validation comes first, so an invalid selection is never serialized or stored.
    AttributeKeysJsonCodec.validate(sel);
    String json;
    try {
      json = AttributeKeysJsonCodec.serialize(sel);
    } catch (Exception e) {
      throw new IllegalStateException("Failed to serialize dimension selections", e);
    }
    // The selections are persisted before the reload, so the search service rebuilds from the new
    // value.
    tenantRepository.updateDimensionAttributeKeysJson(tenantId, json);
    searchService.reloadDimensionAttributes(tenantId);
    log.info("Saved dimension attribute selections for tenant {} ({} index, {} display)",
            tenantId, totalCount(sel.indexKeys()), totalCount(sel.displayKeys()));
  }

  /**
   * The result is the sum of set sizes. For example, {BASE:{a,b}, BUSINESS:{c}} gives 3.
   */
  private static int totalCount(Map<String, Set<String>> groups) {
    return groups.values().stream().mapToInt(Set::size).sum();
  }
}
