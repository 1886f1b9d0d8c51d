/*
 * Serves dataset listings and per-dataset details as CSV text for a tenant. Each public query
 * first resolves the tenant, failing with GatewayNotFoundException when none is loaded, then reads
 * entries from DatasetCacheService or raw detail JSON from DatasetCatalogReader. It collects the
 * dataset names that will appear in the output, asks DatasetTableResolver for their physical table
 * names in one call, and hands the data plus that map to DatasetCsvRenderer. A theme, when given,
 * narrows the listing to that theme's dataset names. The remaining methods expose name-to-display
 * maps and let tests seed or reset the cache and reader.
 */
package com.renvanex.gateway.can.service;

import com.renvanex.gateway.can.client.CanDatasetClient;
import com.renvanex.gateway.jdbc.service.DatasetTableResolver;
import com.renvanex.gateway.shared.exception.GatewayNotFoundException;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.renvanex.gateway.tenant.service.TenantService;
import com.renvanex.gateway.theme.model.ThemeIndex;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DatasetService {

    /**
     * Shared with DatasetCsvRenderer, which places it at the top of detail output when includeHint
     * is true.
     */
    public static final String PHYSICAL_TABLE_HINT =
            "# 注意: 构造SQL查询时，请使用完整\"物理表名(PHYSICAL_TABLE)\"作为表名。PHYSICAL_TABLE为空表示该数据集不可直接查询。\n";

    private final TenantService tenantService;
    private final DatasetTableResolver datasetTableResolver;
    private final DatasetCatalogReader catalogReader;
    private final DatasetCsvRenderer csvRenderer;
    private final DatasetRelationFormatter relationFormatter;
    private final DatasetCacheService datasetCacheService;

    /**
     * Spring constructor: builds the catalog reader around the injected client and creates a
     * default renderer and relation formatter. The package-private constructor takes all
     * collaborators directly.
     */
    @Autowired
    public DatasetService(CanDatasetClient canDatasetClient,
                          TenantService tenantService,
                          DatasetTableResolver datasetTableResolver,
                          DatasetCacheService datasetCacheService) {
        this(tenantService, datasetTableResolver, new DatasetCatalogReader(canDatasetClient),
                createCsvRenderer(), new DatasetRelationFormatter(), datasetCacheService);
    }

    /**
     * The renderer gets its own relation formatter instance, separate from the one this service
     * holds for collecting names.
     */
    private static DatasetCsvRenderer createCsvRenderer() {
        return new DatasetCsvRenderer(new DatasetRelationFormatter());
    }

    DatasetService(TenantService tenantService,
                   DatasetTableResolver datasetTableResolver,
                   DatasetCatalogReader catalogReader,
                   DatasetCsvRenderer csvRenderer,
                   DatasetRelationFormatter relationFormatter,
                   DatasetCacheService datasetCacheService) {
        this.tenantService = tenantService;
        this.datasetTableResolver = datasetTableResolver;
        this.catalogReader = catalogReader;
        this.csvRenderer = csvRenderer;
        this.relationFormatter = relationFormatter;
        this.datasetCacheService = datasetCacheService;
    }

    public String getDatasetListCsv(String tenantId,
                                    String keyword,
                                    int pageNum,
                                    int pageSize,
                                    String authTypeOverride,
                                    String authValueOverride) {
        // Delegates with a null theme, i.e. an unscoped listing.
        return getDatasetListCsv(tenantId, keyword, pageNum, pageSize,
                authTypeOverride, authValueOverride, null);
    }

    public String getDatasetListCsv(String tenantId,
                                    String keyword,
                                    int pageNum,
                                    int pageSize,
                                    String authTypeOverride,
                                    String authValueOverride,
                                    ThemeIndex theme) {
        TenantConfig tenant = resolveTenant(tenantId);
        // A non-null theme diverts to the theme path before any unscoped paging.
        if (theme != null) {
            return getDatasetListCsvFromTheme(tenantId, tenant, theme, keyword, pageNum, pageSize);
        }
        // The final argument is null here, whereas the theme path passes the theme's dataset
        // names.
        DatasetCacheService.DatasetPage page = datasetCacheService.page(
                tenant, keyword, pageNum, pageSize, null);
        if (!page.found()) {
            return "No datasets found.";
        }
        // Only names on the current page are resolved, so the table lookup is sized to one page.
        List<String> names = new java.util.ArrayList<>();
        for (DatasetCacheService.DatasetEntry entry : page.page()) {
            names.add(entry.name());
        }
        Map<String, String> physicalTables = datasetTableResolver.resolve(tenantId, names);
        return csvRenderer.renderListCsv(page.page(), physicalTables, pageNum, page.hasNext());
    }

    private String getDatasetListCsvFromTheme(String tenantId,
                                              TenantConfig tenant,
                                              ThemeIndex theme,
                                              String keyword,
                                              int pageNum,
                                              int pageSize) {
        // Same flow as the unscoped listing, but the cache page is restricted by the theme's
        // dataset names and rendering goes through the theme variant.
        DatasetCacheService.DatasetPage page = datasetCacheService.page(
                tenant, keyword, pageNum, pageSize, theme.datasetNames());
        if (!page.found()) {
            return "No datasets found.";
        }
        List<String> pageNames = new java.util.ArrayList<>(page.page().size());
        for (DatasetCacheService.DatasetEntry entry : page.page()) {
            pageNames.add(entry.name());
        }
        Map<String, String> physicalTables = datasetTableResolver.resolve(tenantId, pageNames);
        return csvRenderer.renderThemeListCsv(page.page(), physicalTables, pageNum, page.hasNext());
    }

    public String getDatasetInfoCsv(String tenantId,
                                    String name,
                                    String authTypeOverride,
                                    String authValueOverride) {
        // Detail output includes the physical-table hint by default.
        return getDatasetInfoCsv(tenantId, name, authTypeOverride, authValueOverride, true);
    }

    public String getDatasetInfoCsv(String tenantId,
                                    String name,
                                    String authTypeOverride,
                                    String authValueOverride,
                                    boolean includeHint) {
        TenantConfig tenant = resolveTenant(tenantId);
        JsonNode data = catalogReader.fetchInfoData(tenant, name, authTypeOverride, authValueOverride);
        // A missing name field becomes an empty string, which still goes into the lookup list.
        String selfName = data.path("name").asText("");

        List<String> allNames = new java.util.ArrayList<>();
        allNames.add(selfName);
        // The dataset's own name comes first, then related names, so one resolver call covers
        // every PHYSICAL_TABLE cell the renderer writes, including OUT and IN relation rows.
        allNames.addAll(relationFormatter.collectRelatedDatasetNames(data));
        Map<String, String> physicalTables = datasetTableResolver.resolve(tenantId, allNames);
        return csvRenderer.renderInfoCsv(data, physicalTables, includeHint);
    }

    public Map<String, String> listAllDatasetsNameToDisplay(String tenantId) {
        return datasetCacheService.listAllNameToDisplay(resolveTenant(tenantId));
    }

    public Map<String, String> listCachedDatasetsNameToDisplay(String tenantId) {
        // Called only for its not-found check; the cache lookup uses the raw tenantId.
        resolveTenant(tenantId);
        return datasetCacheService.listCachedNameToDisplay(tenantId);
    }

    /**
     * Builds entries with an empty summary and a lowercased "name displayName" search text, e.g.
     * ("Orders", "Sales") gives "orders sales". A null display name leaves "orders " with a
     * trailing space.
     */
    public void seedAllDatasetsForTest(String tenantId, Map<String, String> nameToDisplay) {
        List<DatasetCacheService.DatasetEntry> entries = new java.util.ArrayList<>();
        nameToDisplay.forEach((name, displayName) -> entries.add(new DatasetCacheService.DatasetEntry(
                name, displayName, "", (name + " " + (displayName == null ? "" : displayName)).toLowerCase())));
        datasetCacheService.seedForTest(tenantId, entries);
    }

    public void clearAllDatasetsSeedsForTest() {
        // Resets both seeded stores: the catalog reader and the dataset cache.
        catalogReader.clearSeeds();
        datasetCacheService.clearForTest();
    }

    private TenantConfig resolveTenant(String tenantId) {
        TenantConfig tenant = tenantService.findTenant(tenantId);
        // Unknown tenants fail here, before any cache or client access.
        if (tenant == null) {
            throw new GatewayNotFoundException("Tenant '" + tenantId + "' not loaded");
        }
        return tenant;
    }
}
