/*
 * Manages tenant configuration rows through TenantRepository: listing and lookup, choosing the
 * default tenant from the isDefaultTenant flag, create and update calls that copy their arguments
 * onto a TenantConfig, and a delete that evicts the tenant's search caches and removes each kind
 * of tenant-scoped data before removing the tenant row. Each write method runs in a Spring
 * transaction. The theme, attribution and search services are used only by deleteTenant.
 */
package com.renvanex.gateway.tenant.service;

import com.renvanex.gateway.attribution.service.AttributionService;
import com.renvanex.gateway.category.repository.ResourceCategoryRepository;
import com.renvanex.gateway.dimension.repository.DimensionValueRepository;
import com.renvanex.gateway.dimension.service.DimensionSearchService;
import com.renvanex.gateway.jdbc.service.JdbcConfigManager;
import com.renvanex.gateway.metric.repository.MetricRepository;
import com.renvanex.gateway.metric.service.MetricSearchService;
import com.renvanex.gateway.scheduler.service.SyncHistoryService;
import com.renvanex.gateway.synonym.repository.SynonymRepository;
import com.renvanex.gateway.tenant.model.CategoryRef;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.renvanex.gateway.tenant.repository.TenantRepository;
import com.renvanex.gateway.theme.service.DataThemeService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TenantService {

    private static final Logger log = LoggerFactory.getLogger(TenantService.class);

    private final TenantRepository tenantRepository;
    private final MetricRepository metricRepository;
    private final SynonymRepository synonymRepository;
    private final DimensionValueRepository dimensionValueRepository;
    private final ResourceCategoryRepository resourceCategoryRepository;
    private final JdbcConfigManager jdbcConfigManager;
    private final DataThemeService dataThemeService;
    private final SyncHistoryService syncHistoryService;
    private final AttributionService attributionService;
    private final MetricSearchService metricSearchService;
    private final DimensionSearchService dimensionSearchService;

    public TenantService(TenantRepository tenantRepository,
                         MetricRepository metricRepository,
                         SynonymRepository synonymRepository,
                         DimensionValueRepository dimensionValueRepository,
                         ResourceCategoryRepository resourceCategoryRepository,
                         JdbcConfigManager jdbcConfigManager,
                         @Lazy DataThemeService dataThemeService,
                         SyncHistoryService syncHistoryService,
                         @Lazy AttributionService attributionService,
                         @Lazy MetricSearchService metricSearchService,
                         @Lazy DimensionSearchService dimensionSearchService) {
        this.tenantRepository = tenantRepository;
        this.metricRepository = metricRepository;
        this.synonymRepository = synonymRepository;
        this.dimensionValueRepository = dimensionValueRepository;
        this.resourceCategoryRepository = resourceCategoryRepository;
        this.jdbcConfigManager = jdbcConfigManager;
        this.dataThemeService = dataThemeService;
        this.syncHistoryService = syncHistoryService;
        this.attributionService = attributionService;
        this.metricSearchService = metricSearchService;
        this.dimensionSearchService = dimensionSearchService;
    }

    // ===== Tenant Config =====

    public List<TenantConfig> getEffectiveTenants() {
        // Returns every row findAll gives, without filtering.
        return tenantRepository.findAll();
    }

    public TenantConfig findTenant(String tenantId) {
        // A null id returns null without a query; the other methods here treat a null from
        // findById as "no such tenant".
        if (tenantId == null) return null;
        return tenantRepository.findById(tenantId);
    }

    public String getDefaultTenantId() {
        List<TenantConfig> all = tenantRepository.findAll();
        if (all.isEmpty()) return null;
        // The first flagged tenant wins, otherwise the first listed: [A, B(default)] gives B, and
        // [A, B] with no flag gives A.
        return all.stream().filter(TenantConfig::isDefaultTenant).findFirst()
                .orElse(all.get(0)).getId();
    }

    @Transactional
    public void setDefaultTenant(String tenantId) {
        // An unknown id throws here, before any flag is changed.
        TenantConfig tenant = tenantRepository.findById(tenantId);
        if (tenant == null) {
            throw new IllegalArgumentException("Tenant not found: " + tenantId);
        }
        // Clear old default
        for (TenantConfig t : tenantRepository.findAll()) {
            if (t.isDefaultTenant()) {
                t.setDefaultTenant(false);
                tenantRepository.update(t);
            }
        }
        tenant.setDefaultTenant(true);
        tenantRepository.update(tenant);
        log.info("Set default tenant: id={}", tenantId);
    }

    @Transactional
    public TenantConfig createTenant(String id, String name, String authType, String authValue,
                                      List<CategoryRef> categoryNames,
                                      Long refreshIntervalMs, Integer sampleValuesSize,
                                      Integer sampleTtlHours, boolean autoSyncOnCreate,
                                      boolean autoGenerateMetricSynonyms,
                                      boolean autoGenerateDimensionSynonyms,
                                      String extraInfo) {
        // A duplicate id is rejected up front; the existence check and the insert are separate
        // repository calls.
        if (tenantRepository.existsById(id)) {
            throw new IllegalArgumentException("Tenant already exists: " + id);
        }

        TenantConfig tenant = new TenantConfig();
        tenant.setId(id);
        tenant.setName(name);
        tenant.setAuthType(authType);
        tenant.setAuthValue(authValue);
        // A null categoryNames leaves whatever list a new TenantConfig starts with; every other
        // argument is copied as given, nulls included, and the default flag is not set here.
        if (categoryNames != null) tenant.setCategoryNames(categoryNames);
        tenant.setRefreshIntervalMs(refreshIntervalMs);
        tenant.setSampleValuesSize(sampleValuesSize);
        tenant.setSampleTtlHours(sampleTtlHours);
        tenant.setAutoSyncOnCreate(autoSyncOnCreate);
        tenant.setAutoGenerateMetricSynonyms(autoGenerateMetricSynonyms);
        tenant.setAutoGenerateDimensionSynonyms(autoGenerateDimensionSynonyms);
        tenant.setExtraInfo(extraInfo);

        tenantRepository.insert(tenant);
        log.info("Created tenant: id={}, name={}", id, name);

        // Returns the row as read back by id, not the locally built object.
        return tenantRepository.findById(id);
    }

    @Transactional
    public TenantConfig updateTenant(String id, String name, String authType, String authValue,
                                      List<CategoryRef> categoryNames,
                                      Long refreshIntervalMs, Integer sampleValuesSize,
                                      Integer sampleTtlHours, boolean autoSyncOnCreate,
                                      boolean autoGenerateMetricSynonyms,
                                      boolean autoGenerateDimensionSynonyms,
                                      String extraInfo) {
        TenantConfig existing = tenantRepository.findById(id);
        // A missing tenant yields null rather than an exception, unlike setDefaultTenant.
        if (existing == null) return null;

        existing.setName(name);
        existing.setAuthType(authType);
        existing.setAuthValue(authValue);
        // Only categoryNames is optional: null keeps the stored categories, but a null name or
        // refresh interval overwrites the stored value. The default-tenant flag is never touched,
        // so a default tenant stays default.
        if (categoryNames != null) existing.setCategoryNames(categoryNames);
        existing.setRefreshIntervalMs(refreshIntervalMs);
        existing.setSampleValuesSize(sampleValuesSize);
        existing.setSampleTtlHours(sampleTtlHours);
        existing.setAutoSyncOnCreate(autoSyncOnCreate);
        existing.setAutoGenerateMetricSynonyms(autoGenerateMetricSynonyms);
        existing.setAutoGenerateDimensionSynonyms(autoGenerateDimensionSynonyms);
        existing.setExtraInfo(extraInfo);

        tenantRepository.update(existing);
        log.info("Updated tenant: id={}", id);

        return tenantRepository.findById(id);
    }

    @Transactional
    public boolean deleteTenant(String id) {
        TenantConfig tenant = tenantRepository.findById(id);
        // An unknown id returns false without evicting or deleting anything.
        if (tenant == null) return false;

        // Evict search caches for this tenant
        metricSearchService.evictTenant(id);
        dimensionSearchService.evictTenant(id);

        // Delete all tenant-scoped data
        syncHistoryService.deleteByTenant(id);
        synonymRepository.deleteByTenantId(id);
        metricRepository.deleteByTenantId(id);
        dimensionValueRepository.deleteByTenantId(id);
        resourceCategoryRepository.deleteByTenant(id);
        dataThemeService.onTenantDeleted(id);
        attributionService.onTenantDeleted(id);

        // Drops the JDBC configuration that jdbcConfigManager holds for this tenant id.
        jdbcConfigManager.clearConfig(id);

        // Delete tenant row last
        tenantRepository.deleteById(id);
        log.info("Deleted tenant and associated data: id={}", id);
        // Reached only after every cleanup step and the row delete have returned.
        return true;
    }
}
