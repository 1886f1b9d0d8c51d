/*
 * Loads one tenant's persisted metric and dimension rows, turns them into MetricIndex entries, and
 * installs them as a whole new tenant cache in MetricCacheState. Dimension rows are first grouped
 * by metric code, with their attributes parsed and descText built from the tenant's dimension
 * selections. Each metric row's raw JSON is then parsed into attributes using a category
 * id-to-name map, and the row is given a lowercased nameText and a descText built from the metric
 * selections. After the cache is replaced, the stored sync time is recorded when present, and the
 * theme resource catalog is rebuilt from the same raw rows.
 */
package com.renvanex.gateway.metric.service;

import com.renvanex.gateway.dimension.model.DimensionAttributes;
import com.renvanex.gateway.dimension.model.DimensionInfo;
import com.renvanex.gateway.dimension.service.DimensionAttributeParser;
import com.renvanex.gateway.metric.model.MetricAttributes;
import com.renvanex.gateway.metric.model.MetricIndex;
import com.renvanex.gateway.metric.repository.MetricRepository;
import com.renvanex.gateway.tenant.model.CategoryRef;
import com.renvanex.gateway.tenant.model.TenantAttributeSelections;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.renvanex.gateway.theme.service.ThemeResourceSnapshotCatalog;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从 H2 装载一个租户的指标+维度快照到 {@link MetricCacheState}。本类把「按指标分组维度 / 解析属性 /
 * 装配 DimensionInfo + MetricIndex / 替换缓存 / 灌入主题资源快照」收口到 {@link #loadTenantIntoState}。
 *
 * <p><b>线程安全 / 状态</b>：
 * <ul>
 *   <li>{@link #PARSE_MAPPER} —— 共享的 Jackson ObjectMapper，仅用于解析；</li>
 *   <li>构造注入的 collaborators（{@link MetricRepository} / {@link ThemeResourceSnapshotCatalog}）只持有引用，
 *       每次装载的中间结构都在方法内局部构建。</li>
 * </ul>
 */
final class MetricSnapshotLoader {

    private static final Logger log = LoggerFactory.getLogger(MetricSnapshotLoader.class);

    /**
     * One mapper serves both metric and dimension parsing; it is used here only for readTree.
     */
    private static final ObjectMapper PARSE_MAPPER = new ObjectMapper();

    private final MetricRepository metricRepository;
    private final ThemeResourceSnapshotCatalog themeResourceSnapshotCatalog;

    MetricSnapshotLoader(MetricRepository metricRepository,
                         ThemeResourceSnapshotCatalog themeResourceSnapshotCatalog) {
        this.metricRepository = metricRepository;
        this.themeResourceSnapshotCatalog = themeResourceSnapshotCatalog;
    }

    /**
     * 从 H2 装载单租户指标+维度快照进缓存，记录同步时间，并灌入 ThemeResourceSnapshotCatalog。
     * H2 中无该租户数据时直接返回，等待首次 API sync。
     */
    void loadTenantIntoState(TenantConfig tenant, MetricCacheState cacheState) {
        String tenantId = tenant.getId();
        List<MetricRepository.PersistedMetric> metrics = metricRepository.loadMetricsByTenant(tenantId);
        // Returns before any cache write, so an empty load leaves whatever the state already holds
        // for this tenant unchanged.
        if (metrics.isEmpty()) {
            log.info("No H2 data for tenant {}, will wait for API sync", tenantId);
            return;
        }
        List<MetricRepository.PersistedDimension> allDims = metricRepository.loadDimensionsByTenant(tenantId);
        TenantAttributeSelections metricSel = tenant != null
                ? tenant.getMetricAttributeSelections() : TenantAttributeSelections.EMPTY;
        TenantAttributeSelections dimSel = tenant != null
                ? tenant.getDimensionAttributeSelections() : TenantAttributeSelections.EMPTY;
        // dim 数据按 metricCode 聚合，方便后续装配 MetricIndex.dimensions
        Map<String, List<DimensionInfo>> dimsByCode = rebuildDimsByCode(allDims, dimSel);
        // 构造 categoryId → categoryName 映射，供指标属性解析使用
        Map<String, String> categoryIdToName = buildCategoryIdToNameMap(tenant);
        // A fresh map is filled and swapped in whole; if two rows share a code, the later row
        // wins, and cache.size() then counts fewer than the rows.
        ConcurrentHashMap<String, MetricIndex> cache = new ConcurrentHashMap<>();
        for (MetricRepository.PersistedMetric r : metrics) {
            // Metrics with no dimension rows get an empty list, not null.
            List<DimensionInfo> dims = dimsByCode.getOrDefault(r.code(), List.of());
            MetricAttributes attrs;
            try {
                // A null rawJson becomes MissingNode, on which textOrNull yields null and
                // path("properties") yields a missing node, so parsing proceeds with no input.
                JsonNode root = r.rawJson() != null ? PARSE_MAPPER.readTree(r.rawJson()) : MissingNode.getInstance();
                String topLevelCategoryId = textOrNull(root, "metricCategoryId");
                attrs = AttributeParser.parse(root.path("properties"), topLevelCategoryId, categoryIdToName);
            } catch (Exception e) {
                log.warn("Failed to parse raw_json for tenant {} code {}: {}", tenantId, r.code(), e.getMessage());
                // Any parse failure falls back to empty attributes for this metric only; the rest
                // of the load continues.
                attrs = MetricAttributes.EMPTY;
            }
            String nameText = buildNameText(r.code(), r.metricName(), r.displayName());
            // descText = 原 description + 按白名单选中的属性
            String descText = AttributeBuildHelper.buildDescText(r.description(), attrs, metricSel);
            MetricIndex index = new MetricIndex(r.code(), r.metricName(), r.displayName(),
                    r.description(), r.type(), r.unit(), r.owner(), r.status(),
                    nameText, descText, dims, attrs);
            cache.put(r.code(), index);
        }
        cacheState.replaceTenantCache(tenantId, cache);
        // The refresh time is recorded only when a sync time is stored for the tenant; otherwise
        // it is left as it was.
        Long syncedAt = metricRepository.getSyncedAt(tenantId);
        if (syncedAt != null) {
            cacheState.recordRefreshTime(tenantId, syncedAt);
        }
        themeResourceSnapshotCatalog.replace(tenantId,
                themeResourceSnapshotCatalog.buildFromPersisted(metrics, allDims));
        log.info("Loaded {} metrics from H2 for tenant {} (instant cache)", cache.size(), tenantId);
    }

    private Map<String, List<DimensionInfo>> rebuildDimsByCode(
            List<MetricRepository.PersistedDimension> allDims,
            TenantAttributeSelections dimSel) {
        Map<String, List<DimensionInfo>> dimsByCode = new HashMap<>();
        for (MetricRepository.PersistedDimension d : allDims) {
            DimensionAttributes dAttrs = parseAttrsSafely(d.rawJson());
            // descText 由 description + 按白名单选中的属性在装配时重算
            String dDescText = AttributeBuildHelper.buildDescText(d.description(), dAttrs, dimSel);
            DimensionInfo dim = new DimensionInfo(d.dimName(), d.displayName(), d.description(),
                    d.dataType(), d.sampleValues(), dAttrs, d.rawJson(), dDescText);
            // Dimensions keep their row order within each metric code.
            dimsByCode.computeIfAbsent(d.metricCode(), k -> new ArrayList<>()).add(dim);
        }
        return dimsByCode;
    }

    private static Map<String, String> buildCategoryIdToNameMap(TenantConfig tenant) {
        Map<String, String> map = new HashMap<>();
        if (tenant == null || tenant.getCategoryNames() == null) {
            return map;
        }
        for (CategoryRef c : tenant.getCategoryNames()) {
            // Entries lacking an id or a name are skipped; a repeated id keeps the last name seen.
            if (c.id() != null && c.name() != null) {
                map.put(c.id(), c.name());
            }
        }
        return map;
    }

    private static String buildNameText(String code, String metricName, String displayName) {
        StringBuilder sb = new StringBuilder();
        appendIfNotBlank(sb, code);
        appendIfNotBlank(sb, metricName);
        appendIfNotBlank(sb, displayName);
        // Each non-blank part is prefixed with a space, so code "GMV", name "gmv_total" and a null
        // display give " gmv gmv_total".
        return sb.toString().toLowerCase();
    }

    private static void appendIfNotBlank(StringBuilder sb, String s) {
        if (s != null && !s.isBlank()) {
            sb.append(' ').append(s);
        }
    }

    private static String textOrNull(JsonNode node, String field) {
        JsonNode v = node.get(field);
        // An absent field and an explicit JSON null both give null; other values go through
        // asText, so a numeric id 12 becomes "12".
        return (v == null || v.isNull()) ? null : v.asText();
    }

    /**
     * 从 raw_json 解析 DimensionAttributes（规则见 DimensionAttributeParser）。
     * 为空或解析失败时降级为 EMPTY，不阻塞装配。
     */
    private static DimensionAttributes parseAttrsSafely(String rawJson) {
        // Blank input returns empty attributes without a parse attempt or a log line.
        if (rawJson == null || rawJson.isBlank()) {
            return DimensionAttributes.EMPTY;
        }
        try {
            return DimensionAttributeParser.parse(PARSE_MAPPER.readTree(rawJson));
        } catch (Exception e) {
            // Failures log the whole raw JSON and return empty attributes, so the dimension is
            // still assembled.
            log.warn("Failed to reparse dim raw_json (returning EMPTY): {}", rawJson);
            return DimensionAttributes.EMPTY;
        }
    }

}
