/*
 * Runs one full metric refresh for a single tenant. It fetches the metric list, optionally
 * narrowed to the configured categories, then fetches dimensions in batches of 100 metric names
 * and fetches details only for non-system dimensions. It samples dimension values against the
 * stored dimensions, builds enriched MetricIndex entries, writes everything in one
 * replaceAllForTenant call and finally refreshes the metric, dimension and dataset category
 * snapshots. execute is the single entry point; it reports a null result or a failure reason and
 * fills the RefreshContext, whose stage is advanced before each phase. When every dimension batch
 * fails, stored dimensions stand in for fresh ones in the metrics, snapshots and theme data.
 */
package com.renvanex.gateway.metric.service;

import com.renvanex.gateway.can.client.CanCategoryClient;
import com.renvanex.gateway.can.client.CanDimensionClient;
import com.renvanex.gateway.can.client.CanMetricClient;
import com.renvanex.gateway.category.model.ResourceCategoryType;
import com.renvanex.gateway.category.service.ResourceCategoryFilterResolver;
import com.renvanex.gateway.category.service.ResourceCategorySnapshotService;
import com.renvanex.gateway.dimension.model.DimensionAttributes;
import com.renvanex.gateway.dimension.model.DimensionInfo;
import com.renvanex.gateway.dimension.service.DimensionAttributeParser;
import com.renvanex.gateway.dimension.service.DimensionDetailFetcher;
import com.renvanex.gateway.dimension.service.DimensionValueSampler;
import com.renvanex.gateway.metric.model.MetricAttributes;
import com.renvanex.gateway.metric.model.MetricIndex;
import com.renvanex.gateway.metric.repository.MetricRepository;
import com.renvanex.gateway.scheduler.model.SyncFailureStage;
import com.renvanex.gateway.scheduler.service.DeltaComputer;
import com.renvanex.gateway.tenant.model.CategoryRef;
import com.renvanex.gateway.tenant.model.TenantAttributeSelections;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.renvanex.gateway.theme.service.ThemeResourceSnapshotCatalog;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 指标同步完整流程：拉列表 → 拉维度 dim-info → 拉取每个维度详情(缓存raw_json) →
 * 采样维度值 → 属性解析 → 组装 desc_text/name_text → 主题资源快照 →
 * 持久化(replaceAllForTenant) → 指标 / 维度 / 数据集分类快照。
 *
 * <p>各阶段状态通过单个非线程安全的 {@link RefreshContext} 传递。</p>
 */
final class MetricSyncWorkflow {

    /**
     * 本轮同步内可变的共享状态载体。
     *
     * <p>由各阶段在同一线程内顺序填充字段；线程安全不是这里的目标，所以全部用普通字段。</p>
     */
    static final class RefreshContext {
        /**
         * Stays FETCH_METRICS until execute reaches the dimension phase; after a successful run it
         * remains WRITE_DB, and after a failure it names the phase that was running.
         */
        SyncFailureStage stage = SyncFailureStage.FETCH_METRICS;
        /**
         * Keyed by metricName and replaced only after the per-metric loop, so an early return
         * leaves this empty immutable map.
         */
        Map<String, DeltaComputer.MetricKey> newSnapshot = Map.of();
        ThemeResourceSnapshotCatalog.TenantSnapshot newThemeSnapshot = ThemeResourceSnapshotCatalog.emptySnapshot();
        /**
         * One entry per failed dimension batch, formatted as "[first-last]: message" with
         * zero-based metric positions; its size is compared with dimensionTotalBatches to detect
         * the all-failed case.
         */
        List<String> dimensionFailures = new ArrayList<>();
        /**
         * Ceiling of the metric-name count over 100; it stays 0 when no metric has a metricName,
         * and then the all-failed fallback cannot trigger.
         */
        int dimensionTotalBatches = 0;
        /**
         * Replaced wholesale by the detail fetcher's failure list; read against
         * dimDetailTotalCount, which counts only the non-system dimensions requested.
         */
        List<String> dimDetailFailures = new ArrayList<>();
        int dimDetailTotalCount = 0;
        /**
         * Built from the persisted dimensions; dimSnapshotNew is set to this same map when every
         * dimension batch failed.
         */
        Map<String, DeltaComputer.DimensionKey> dimSnapshotOld = Map.of();
        Map<String, DeltaComputer.DimensionKey> dimSnapshotNew = Map.of();
        /**
         * Remains null when execute returns before sampling, for example when no categories or
         * metrics match.
         */
        DimensionValueSampler.Stats samplingStats = null;
        // 本轮重建的指标 cache（按 code）
        ConcurrentHashMap<String, MetricIndex> newCache = new ConcurrentHashMap<>();
    }

    private static final Logger log = LoggerFactory.getLogger(MetricSyncWorkflow.class);
    /**
     * Used only to re-read stored dimension raw_json in parseAttrsSafely.
     */
    private static final ObjectMapper PARSE_MAPPER = new ObjectMapper();

    private final CanCategoryClient categoryClient;
    private final CanMetricClient metricClient;
    private final CanDimensionClient dimensionClient;
    private final MetricRepository metricRepository;
    private final DimensionValueSampler sampler;
    private final DimensionDetailFetcher detailFetcher;
    private final ResourceCategorySnapshotService categorySnapshotService;
    private final ThemeResourceSnapshotCatalog themeResourceSnapshotCatalog;

    MetricSyncWorkflow(
        CanCategoryClient categoryClient,
        CanMetricClient metricClient,
        CanDimensionClient dimensionClient,
        MetricRepository metricRepository,
        DimensionValueSampler sampler,
        DimensionDetailFetcher detailFetcher,
        ResourceCategorySnapshotService categorySnapshotService,
        ThemeResourceSnapshotCatalog themeResourceSnapshotCatalog
    ) {
        this.categoryClient = categoryClient;
        this.metricClient = metricClient;
        this.dimensionClient = dimensionClient;
        this.metricRepository = metricRepository;
        this.sampler = sampler;
        this.detailFetcher = detailFetcher;
        this.categorySnapshotService = categorySnapshotService;
        this.themeResourceSnapshotCatalog = themeResourceSnapshotCatalog;
    }

    /**
     * 执行 sync 主流程。返回 {@code null} 表示成功；否则返回失败原因字符串。
     * <p>返回时 ctx 中的共享字段已按已完成的阶段填好。</p>
     */
    String execute(TenantConfig tenant, RefreshContext ctx) {
        String tenantId = tenant.getId();
        // Taken before any remote call, so all three category snapshots written at the end share
        // this one timestamp.
        long syncedAt = System.currentTimeMillis();

        ctx.stage = SyncFailureStage.FETCH_METRICS;
        JsonNode canCategories = null;
        JsonNode allMetrics;
        List<CategoryRef> categoryFilter = tenant.getCategoryNames();
        if (categoryFilter != null && !categoryFilter.isEmpty()) {
            // 按分类过滤：先拉分类列表，解析名称 → id，再按 id 拉指标。
            canCategories = categoryClient.fetchCategoryList(tenant);
            // In this branch the category fetch is not wrapped in a try, so its exception leaves
            // execute with stage still FETCH_METRICS.
            List<String> resolvedIds = ResourceCategoryFilterResolver.resolve(canCategories, categoryFilter);
            if (resolvedIds.isEmpty()) {
                log.warn("No matching categories found for tenant {} with filter {}", tenantId, categoryFilter);
                // Returned before anything is written, so stored metrics and the ctx snapshots
                // stay untouched.
                return "No matching categories found for filter: " + categoryFilter;
            }
            allMetrics = metricClient.fetchAllMetricsByCategories(tenant, resolvedIds);
        } else {
            // 未选分类：指标侧不带分类过滤；分类列表仅用于 categoryId → 名称映射。
            // 拉取失败只 warn，不阻断指标本身的拉取。
            try {
                canCategories = categoryClient.fetchCategoryList(tenant);
            } catch (Exception e) {
                log.warn(
                    "Failed to fetch category list for tenant {} (categoryId->name mapping will be incomplete): {}",
                    tenantId, e.getMessage()
                );
            }
            allMetrics = metricClient.fetchAllMetrics(tenant);
        }
        // Built even when canCategories is null; then it holds only the tenant's configured
        // id/name pairs.
        Map<String, String> categoryIdToName = buildCategoryIdToNameMap(canCategories, tenant);
        // A null, non-array or empty response ends the run before dimensions are touched.
        if (allMetrics == null || !allMetrics.isArray() || allMetrics.isEmpty()) {
            log.warn("No metrics fetched for tenant {}, keeping existing cache", tenantId);
            return "No metrics fetched from CAN API — tenant may be invalid";
        }

        List<String> metricNames = new ArrayList<>();
        Map<String, JsonNode> metricMap = new LinkedHashMap<>();
        // Metrics without metricName are dropped here and never reach the cache or database; a
        // repeated name is added to metricNames twice, while metricMap keeps the later node at the
        // first insertion position.
        for (JsonNode m : allMetrics) {
            String name = textOrNull(m, "metricName");
            if (name != null) {
                metricNames.add(name);
                metricMap.put(name, m);
            }
        }

        ctx.stage = SyncFailureStage.FETCH_DIMENSIONS;
        Map<String, List<DimensionInfo>> dimensionMap = new HashMap<>();
        // 不带 status 字段的维度视为系统维度，登记在本集合里，详情抓取前剔除。
        Set<String> systemDimNames = new HashSet<>();
        int batchSize = 100;
        // Ceiling division: 250 names give (250 + 99) / 100 = 3 batches covering 0-99, 100-199 and
        // 200-249.
        ctx.dimensionTotalBatches = (metricNames.size() + batchSize - 1) / batchSize;
        for (int i = 0; i < metricNames.size(); i += batchSize) {
            List<String> batch = metricNames.subList(i, Math.min(i + batchSize, metricNames.size()));
            try {
                // Any exception inside this try, including one raised while reading the response,
                // marks the whole batch failed; a non-object response counts as success but adds
                // no dimensions.
                JsonNode dimData = dimensionClient.fetchDimensionsAll(tenant, batch);
                if (dimData.isObject()) {
                    dimData.fields().forEachRemaining(entry -> {
                        JsonNode dimArr = entry.getValue();
                        List<DimensionInfo> dims = parseDimensions(dimArr);
                        // Response keys are metric names; a later batch returning the same key
                        // overwrites the earlier list.
                        dimensionMap.put(entry.getKey(), dims);
                        collectSystemDimNames(dimArr, systemDimNames);
                    });
                }
            } catch (Exception e) {
                String detail = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                // With 250 names, a failed third batch is recorded as "[200-249]: message".
                ctx.dimensionFailures.add("[" + i + "-" + (i + batch.size() - 1) + "]: " + detail);
                log.warn(
                    "Failed to fetch dimensions for tenant {} batch starting at {}: {}",
                    tenantId, i, detail
                );
            }
        }

        // 维度拉取全部批次失败时，沿用已持久化的旧维度，持久化时也不做级联删除。
        boolean preserveDimensions = ctx.dimensionTotalBatches > 0
            && ctx.dimensionFailures.size() == ctx.dimensionTotalBatches;

        // 已持久化的旧维度：用于旧维度快照、维值采样的 diff 输入，以及维度全失败时的兜底。
        List<MetricRepository.PersistedDimension> oldDimensionsList = metricRepository.loadDimensionsByTenant(tenantId);
        // Dimension names repeated across metrics collapse to the first persisted row, both in
        // this snapshot and in the oldDimensions lookup below.
        ctx.dimSnapshotOld = buildDimSnapshot(
            oldDimensionsList.stream(),
            MetricRepository.PersistedDimension::dimName,
            MetricRepository.PersistedDimension::displayName,
            MetricRepository.PersistedDimension::dataType
        );
        Map<String, MetricRepository.PersistedDimension> oldDimensions = oldDimensionsList.stream()
            .collect(Collectors.toMap(
                MetricRepository.PersistedDimension::dimName,
                d -> d,
                (a, b) -> a
            ));
        // 维度全失败兜底的旧数据源：按指标 code 分组的旧维度。
        Map<String, List<DimensionInfo>> oldDimsByCode = preserveDimensions
            ? groupDimsByCode(oldDimensionsList)
            : Map.of();

        // 拉取每个唯一维度的详情接口
        Set<String> uniqueDimNames = dimensionMap.values().stream()
            .flatMap(List::stream)
            .map(DimensionInfo::dimName)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
        // 系统维度不拉详情接口
        Set<String> dimsForDetail = uniqueDimNames.stream()
            .filter(name -> !systemDimNames.contains(name))
            .collect(Collectors.toCollection(LinkedHashSet::new));
        // uniqueDimNames comes only from this run's responses, before any fallback, so fallback
        // dimensions are not requested here; system dimensions are left out of the detail request
        // and dimDetailTotalCount but are still sampled.
        DimensionDetailFetcher.Result detailResult = detailFetcher.fetchAll(tenant, dimsForDetail);
        Map<String, JsonNode> detailByName = detailResult.detailByName();
        ctx.dimDetailFailures = detailResult.failures();
        ctx.dimDetailTotalCount = dimsForDetail.size();

        // 维度值采样（以旧维度为参照）
        DimensionValueSampler.SamplingResult samplingResult = sampler.sample(
            tenant,
            uniqueDimNames,
            oldDimensions,
            System.currentTimeMillis()
        );
        // The sampler receives the old dimensions by name as its reference and the current time
        // for its synced-at values.
        ctx.samplingStats = samplingResult.stats();
        Map<String, List<String>> dimValuesMap = samplingResult.dimValuesMap();
        Map<String, Long> dimSyncedAtMap = samplingResult.dimSyncedAtMap();

        // Keyed by metric code: metrics without a code are left out of the cache, raw JSON and
        // persistence, yet still enter the name-keyed snapshot.
        ConcurrentHashMap<String, MetricIndex> newCache = new ConcurrentHashMap<>();
        Map<String, DeltaComputer.MetricKey> snapshot = new HashMap<>();
        Map<String, String> rawJsonByCode = new HashMap<>();

        // 租户级属性选择，循环内复用
        TenantAttributeSelections metricSelections = tenant.getMetricAttributeSelections();
        TenantAttributeSelections dimensionSelections = tenant.getDimensionAttributeSelections();

        // Iteration follows the first appearance of each metric name in the CAN response.
        for (Map.Entry<String, JsonNode> entry : metricMap.entrySet()) {
            String metricName = entry.getKey();
            JsonNode m = entry.getValue();
            String code = textOrNull(m, "code");
            String displayName = textOrNull(m, "metricDisplayName");
            String description = textOrNull(m, "businessCaliber");
            String type = textOrNull(m, "type");
            // 优先取 cnUnit，缺失/null 时回退 unit
            String unit = textOrNull(m, "cnUnit");
            // A JSON-null cnUnit also falls back to unit, but an empty string does not.
            if (unit == null) {
                unit = textOrNull(m, "unit");
            }
            String ownerField = textOrNull(m, "owner");
            String status = textOrNull(m, "status");

            // 解析维度：维度全失败且本指标无维度时回退旧维度
            List<DimensionInfo> rawDimensions = dimensionMap.getOrDefault(metricName, List.of());
            // Fallback applies only to a metric with no fresh dimensions; stored dimensions are
            // grouped by code, while dimensionMap is keyed by name.
            if (rawDimensions.isEmpty() && preserveDimensions && code != null) {
                rawDimensions = oldDimsByCode.getOrDefault(code, List.of());
            }

            // 合并维度采样值 + 详情接口属性
            List<DimensionInfo> dimensions = enrichDimensions(
                rawDimensions,
                dimValuesMap,
                detailByName,
                dimensionSelections
            );
            // 把 enriched 完整 dim list 写回 dimensionMap[metricName]，下游持久化用 enriched
            if (metricName != null && !dimensions.isEmpty()) {
                // Fallback dimensions are written back here under the metric name, which is how
                // they reach replaceAllForTenant; an empty enriched list leaves any existing entry
                // unchanged.
                dimensionMap.put(metricName, dimensions);
            }

            // 顶层 metricCategoryId 经 categoryIdToName 翻译；properties 交由 AttributeParser 解析。
            String topLevelMetricCategoryId = textOrNull(m, "metricCategoryId");
            // m.path yields a missing node rather than null when properties is absent, so the
            // parser always gets a node.
            MetricAttributes attrs = AttributeParser.parse(
                m.path("properties"), topLevelMetricCategoryId, categoryIdToName
            );

            // Example: code "GMV_01", name "gmv", display "Total GMV" gives " gmv_01 gmv total
            // gmv".
            String nameText = buildNameText(code, metricName, displayName);
            String descText = AttributeBuildHelper.buildDescText(description, attrs, metricSelections);

            MetricIndex index = new MetricIndex(
                code, metricName, displayName, description, type, unit,
                ownerField, status, nameText, descText, dimensions, attrs
            );
            if (code != null) {
                newCache.put(code, index);
                rawJsonByCode.put(code, m.toString());
            }
            if (metricName != null) {
                // Only displayName and type go into the delta key, so changes in other fields
                // leave this snapshot entry the same.
                snapshot.put(metricName, new DeltaComputer.MetricKey(displayName, type));
            }
        }

        // Published only after the loop completes; an exception inside the loop leaves the earlier
        // ctx values in place.
        ctx.newSnapshot = snapshot;
        ctx.newCache = newCache;
        // 维度快照：正常时取本轮新维度；维度全失败时等同旧维度快照。
        ctx.dimSnapshotNew = preserveDimensions
            ? ctx.dimSnapshotOld
            : buildDimSnapshot(
                dimensionMap.values().stream().flatMap(List::stream),
                DimensionInfo::dimName,
                DimensionInfo::displayName,
                DimensionInfo::dataType
            );

        // 主题资源快照：维度全失败时，维度侧沿用已存快照，指标侧取本轮新数据。
        List<DimensionInfo> allDims = dimensionMap.values().stream().flatMap(List::stream).toList();
        // allDims includes fallback dimensions written back above, and buildFromSync receives
        // every metric node, including those without a code.
        ThemeResourceSnapshotCatalog.TenantSnapshot freshThemeSnapshot = themeResourceSnapshotCatalog.buildFromSync(
            metricMap.values(),
            allDims
        );
        if (preserveDimensions) {
            // Metric-side maps come from this run and dimension-side maps from the stored
            // snapshot, since the fresh dimension side had no successful fetch behind it.
            ctx.newThemeSnapshot = mergeMetricSideWithDimensionSide(
                freshThemeSnapshot,
                themeResourceSnapshotCatalog.load(tenantId)
            );
        } else {
            ctx.newThemeSnapshot = freshThemeSnapshot;
        }

        // 持久化该租户全部指标与维度；维度全失败时不做级联删除。
        ctx.stage = SyncFailureStage.WRITE_DB;
        try {
            // newCache values are copied into a list; dimension lists stay keyed by metric name
            // and rawJsonByCode by code.
            metricRepository.replaceAllForTenant(
                tenantId, new ArrayList<>(newCache.values()), dimensionMap,
                dimSyncedAtMap, rawJsonByCode, !preserveDimensions
            );
        } catch (Exception e) {
            String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            log.error("Failed to persist metric snapshot for tenant {}: {}", tenantId, message);
            // The exception message, or the class name when it has none, becomes the failure
            // reason; stage stays WRITE_DB and no category snapshot is refreshed.
            return message;
        }

        // 分类快照（best-effort）：失败只 warn，不中止本轮 sync。
        if (canCategories != null) {
            // Reuses the category list fetched at the start instead of fetching again; skipped
            // when that fetch failed in the unfiltered branch.
            refreshMetricCategorySnapshotFailSoft(tenant, canCategories, syncedAt);
        }
        // Dimension and dataset snapshots each make their own category request, and each is
        // attempted whatever the other's outcome.
        refreshCategorySnapshotFailSoft(tenant, ResourceCategoryType.DIMENSION, syncedAt);
        refreshCategorySnapshotFailSoft(tenant, ResourceCategoryType.DATASET, syncedAt);
        // Snapshot failures never alter the result: once the write succeeds the run reports
        // success.
        return null;
    }

    /**
     * metric 分类快照 fail-soft 刷新：写入失败只 warn，不冒泡。
     */
    private void refreshMetricCategorySnapshotFailSoft(
        TenantConfig tenant,
        JsonNode canCategories,
        long executeAt
    ) {
        try {
            // No fetch happens here; the list was already fetched by execute.
            categorySnapshotService.replaceMetricSnapshot(tenant, canCategories, executeAt);
        } catch (Exception e) {
            log.warn(
                "Failed to refresh {} category snapshot for tenant {}: {}",
                ResourceCategoryType.METRIC, tenant.getId(), e.getMessage()
            );
        }
    }

    /**
     * 按分类类型拉一遍分类列表并替换快照；拉取/写入任一失败只 warn，不冒泡。
     */
    private void refreshCategorySnapshotFailSoft(
        TenantConfig tenant,
        ResourceCategoryType categoryType,
        long executeAt
    ) {
        try {
            // Uses the category type's canType with two null arguments, unlike the single-argument
            // fetch used for metrics.
            JsonNode canCategories = categoryClient.fetchCategoryList(tenant, categoryType.canType(), null, null);
            categorySnapshotService.replaceSnapshot(tenant.getId(), categoryType, canCategories, executeAt);
        } catch (Exception e) {
            log.warn(
                "Failed to refresh {} category snapshot for tenant {}: {}",
                categoryType, tenant.getId(), e.getMessage()
            );
        }
    }

    // ==================== 纯解析工具 ====================

    /**
     * 解析 dim-info 数组，只保留 status 缺省或为 ONLINE 的维度。
     */
    List<DimensionInfo> parseDimensions(JsonNode dimArray) {
        // Anything other than an array, including null, yields an empty immutable list.
        if (dimArray == null || !dimArray.isArray()) return List.of();
        return StreamSupport.stream(dimArray.spliterator(), false)
            .filter(d -> {
                String status = textOrNull(d, "status");
                // The comparison is exact and case-sensitive, so "online" or "OFFLINE" drops the
                // dimension; a missing or JSON-null status keeps it, and these are the system
                // dimensions.
                return status == null || "ONLINE".equals(status);
            })
            .map(d -> new DimensionInfo(
                textOrNull(d, "dimName"),
                textOrNull(d, "dimDisplayName"),
                textOrNull(d, "dimDescription"),
                textOrNull(d, "originDataType"),
                null,
                DimensionAttributes.EMPTY,
                // dim-info 阶段没有 raw_json，先 null，由 enrichDimensions 按详情填上。
                null,
                null
            ))
            .collect(Collectors.toList());
    }

    /**
     * 给维度补齐采样值、详情接口属性与 raw_json，并生成 desc_text。
     */
    private List<DimensionInfo> enrichDimensions(
        List<DimensionInfo> rawDims,
        Map<String, List<String>> dimValuesMap,
        Map<String, JsonNode> detailByName,
        TenantAttributeSelections dimensionSelections
    ) {
        return rawDims.stream()
            .map(dim -> {
                List<String> sampled = dimValuesMap.get(dim.dimName());
                // Stored sample values on a fallback dimension survive when the sampler returns
                // nothing or an empty list for that name.
                DimensionInfo withSampleValues = (sampled != null && !sampled.isEmpty())
                    ? dim.withSampleValues(sampled)
                    : dim;
                JsonNode detail = detailByName.get(withSampleValues.dimName());
                DimensionInfo enriched = withSampleValues;
                // Without a detail node the dimension keeps its current attributes and raw JSON:
                // EMPTY and null for fresh dimensions, the re-parsed stored values for fallback
                // ones.
                if (detail != null) {
                    DimensionAttributes parsed = DimensionAttributeParser.parse(detail);
                    enriched = withSampleValues.withAttributes(parsed).withRawJson(detail.toString());
                }
                // desc_text is rebuilt for every dimension, with or without details, from its
                // description, attributes and the tenant's selections.
                String dimDescText = AttributeBuildHelper.buildDescText(enriched.description(), enriched.attributes(), dimensionSelections);
                return enriched.withDescText(dimDescText);
            })
            .toList();
    }

    /**
     * 生成 name_text：以空格拼接非空白的 code / metricName / displayName 并转小写。
     */
    private static String buildNameText(String code, String name, String displayName) {
        StringBuilder sb = new StringBuilder();
        appendIfNotBlank(sb, code);
        appendIfNotBlank(sb, name);
        appendIfNotBlank(sb, displayName);
        // Each part is preceded by a space, so a non-empty result begins with one; all-blank parts
        // give "". toLowerCase uses the default locale.
        return sb.toString().toLowerCase();
    }

    private static void appendIfNotBlank(StringBuilder sb, String value) {
        if (value != null && !value.isBlank()) sb.append(' ').append(value);
    }

    /** 把维度流铺平成 {dimName → DimensionKey} 快照，同名维度取第一个。 */
    private static <T> Map<String, DeltaComputer.DimensionKey> buildDimSnapshot(
        Stream<T> source,
        Function<T, String> nameOf,
        Function<T, String> displayNameOf,
        Function<T, String> dataTypeOf
    ) {
        // Entries with a null name are skipped; display name and data type may be null inside the
        // key, and the first entry wins on duplicates.
        return source
            .filter(d -> nameOf.apply(d) != null)
            .collect(Collectors.toMap(
                nameOf,
                d -> new DeltaComputer.DimensionKey(displayNameOf.apply(d), dataTypeOf.apply(d)),
                (a, b) -> a
            ));
    }

    /**
     * 用 persistedDims 重建 metricCode → DimensionInfo 列表（维度拉取全失败时的兜底旧数据）。
     * 每维度的 attributes 由 raw_json 重新解析得到。
     */
    private static Map<String, List<DimensionInfo>> groupDimsByCode(
        List<MetricRepository.PersistedDimension> persistedDims
    ) {
        // descText is left null here and filled in later by enrichDimensions.
        Map<String, List<DimensionInfo>> result = new HashMap<>();
        for (MetricRepository.PersistedDimension pd : persistedDims) {
            DimensionAttributes attrs = parseAttrsSafely(pd.rawJson());
            DimensionInfo info = new DimensionInfo(
                pd.dimName(), pd.displayName(), pd.description(),
                pd.dataType(), pd.sampleValues(), attrs, pd.rawJson(), null
            );
            // A dimension shared by several metrics yields one DimensionInfo per metric code, each
            // parsed from its own row's raw_json.
            result.computeIfAbsent(pd.metricCode(), k -> new ArrayList<>()).add(info);
        }
        return result;
    }

    private static ThemeResourceSnapshotCatalog.TenantSnapshot mergeMetricSideWithDimensionSide(
        ThemeResourceSnapshotCatalog.TenantSnapshot metricSide,
        ThemeResourceSnapshotCatalog.TenantSnapshot dimensionSide
    ) {
        // Map.copyOf builds immutable copies and rejects null keys or values.
        return new ThemeResourceSnapshotCatalog.TenantSnapshot(
            Map.copyOf(metricSide.metricNamesByCategoryId()),
            Map.copyOf(dimensionSide.dimensionNamesByCategoryId()),
            Map.copyOf(metricSide.metricCategoryByName()),
            Map.copyOf(dimensionSide.dimensionCategoryByName())
        );
    }

    /**
     * 收集 dim-info 返回数组中不带 status（缺失或 null）的维度 dimName，作为系统维度。
     */
    private static void collectSystemDimNames(JsonNode dimArray, Set<String> sink) {
        if (dimArray == null || !dimArray.isArray()) return;
        for (JsonNode d : dimArray) {
            // 带 status 的维度不计入
            JsonNode status = d.get("status");
            // This reads the raw node, so a missing or JSON-null status marks a system dimension,
            // while any other status value, even an empty string, does not; system dimensions are
            // thus a subset of those parseDimensions keeps.
            if (status != null && !status.isNull()) continue;
            JsonNode name = d.get("dimName");
            if (name != null && !name.isNull()) {
                // asText turns a numeric dimName into its text form.
                sink.add(name.asText());
            }
        }
    }

    /**
     * 把 tenant.categoryNames 中的 {id,name} 与 canCategories 响应递归出的
     * {@code categoryId → categoryName} 映射合并返回。canCategories 的 shape 问题不抛错，
     * 只影响映射完整性。
     */
    private static Map<String, String> buildCategoryIdToNameMap(JsonNode canCategories, TenantConfig tenant) {
        Map<String, String> map = new HashMap<>();
        if (tenant != null && tenant.getCategoryNames() != null) {
            for (CategoryRef ref : tenant.getCategoryNames()) {
                if (ref.id() != null && ref.name() != null) {
                    map.put(ref.id(), ref.name());
                }
            }
        }
        // Configured pairs go in first, so a CAN entry with the same id overwrites the configured
        // name: configured 12 → "Sales" plus CAN {id 12, name "Revenue"} gives 12 → "Revenue".
        collectCategoryIds(canCategories, map);
        return map;
    }

    private static void collectCategoryIds(JsonNode node, Map<String, String> out) {
        if (node == null || node.isNull() || node.isMissingNode()) return;
        if (node.isArray()) {
            for (JsonNode child : node) {
                collectCategoryIds(child, out);
            }
            return;
        }
        // Scalar nodes contribute nothing and end the recursion.
        if (!node.isObject()) return;
        JsonNode id = node.get("id");
        JsonNode name = node.get("name");
        if (id != null && !id.isNull() && name != null && !name.isNull()) {
            // Numeric ids become strings, so id 42 is stored as "42".
            out.put(id.asText(), name.asText());
        }
        JsonNode children = node.get("children");
        // Recursing into children flattens category trees of any depth; a missing children field
        // stops at the null check.
        collectCategoryIds(children, out);
    }

    private static String textOrNull(JsonNode node, String field) {
        JsonNode v = node.get(field);
        // A missing field and JSON null both give null; other nodes go through asText, so the
        // number 5 becomes "5".
        return (v == null || v.isNull()) ? null : v.asText();
    }

    /**
     * 重新解析一份维度 raw_json，缺失或解析失败时返回 {@link DimensionAttributes#EMPTY}。
     */
    private static DimensionAttributes parseAttrsSafely(String rawJson) {
        // A null or blank raw_json yields EMPTY without parsing.
        if (rawJson == null || rawJson.isBlank()) return DimensionAttributes.EMPTY;
        try {
            return DimensionAttributeParser.parse(PARSE_MAPPER.readTree(rawJson));
        } catch (Exception e) {
            // A stored row that fails to parse yields EMPTY so the fallback can continue; the full
            // raw text is logged.
            log.warn("Failed to reparse dim raw_json (returning EMPTY): {}", rawJson);
            return DimensionAttributes.EMPTY;
        }
    }
}
