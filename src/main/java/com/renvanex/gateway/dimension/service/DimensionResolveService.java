/*
 * Works out which dimensions shared by a set of metrics contain the given values, and returns a
 * formatted text report. resolve checks its input, then splits both values and metric tokens on
 * ASCII or full-width commas. It intersects the dimension names of every metric, and narrows them
 * by the optional filter and the configured skip list. Stored metadata decides which dimensions
 * are ready; missing or expired ones are loaded synchronously through DimensionValueLoader. Each
 * value is then searched in every ready dimension, each match is scored by its match type, and
 * DimensionResolveFormatter renders the result with any truncation warning in front.
 */
package com.renvanex.gateway.dimension.service;

import com.renvanex.gateway.config.GatewayProperties;
import com.renvanex.gateway.dimension.formatter.DimensionResolveFormatter;
import com.renvanex.gateway.dimension.model.DimensionInfo;
import com.renvanex.gateway.dimension.repository.DimensionValueRepository;
import com.renvanex.gateway.metric.model.MetricIndex;
import com.renvanex.gateway.metric.service.MetricCacheService;
import com.renvanex.gateway.shared.exception.GatewayNotFoundException;
import com.renvanex.gateway.shared.exception.GatewayValidationException;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.renvanex.gateway.tenant.service.TenantService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 维度值解析：用户给 metrics/value，判断 value 落在这些指标共有维度中哪些维度的值域。
 */
@Service
public class DimensionResolveService {

    private static final Logger log = LoggerFactory.getLogger(DimensionResolveService.class);

    /**
     * Distinct values beyond this count are dropped with a warning instead of failing the request.
     */
    private static final int MAX_VALUES_PER_REQUEST = 10;
    /**
     * One over-long value rejects the whole request, and the error message quotes at most its
     * first 20 characters.
     */
    private static final int MAX_VALUE_LENGTH = 50;

    private final MetricCacheService cacheService;
    private final TenantService tenantService;
    private final DimensionValueLoader loader;
    private final DimensionValueRepository repository;
    private final GatewayProperties properties;

    public DimensionResolveService(MetricCacheService cacheService,
                                   TenantService tenantService,
                                   DimensionValueLoader loader,
                                   DimensionValueRepository repository,
                                   GatewayProperties properties) {
        this.cacheService = cacheService;
        this.tenantService = tenantService;
        this.loader = loader;
        this.repository = repository;
        this.properties = properties;
    }

    /**
     * 主入口：解析 metrics + value 列表，输出 markdown 文本；需要时同步加载维度值。
     *
     * @param tenantId      租户
     * @param metricsParam  逗号分隔的 metric_name 或 metric_code（必填，至少 1 个）
     * @param valueParam    逗号分隔的 value 候选（必填）；最多 10 个，每个≤50 字符
     * @param dimFilter     可选：限定只搜这一个维度
     * @param limitParam    每个维度返回的匹配条数（默认 10，范围 1~50）
     */
    public String resolve(String tenantId,
                          String metricsParam,
                          String valueParam,
                          String dimFilter,
                          Integer limitParam) {

        // ── 1. 参数校验 ──
        if (metricsParam == null || metricsParam.isBlank()) {
            throw new GatewayValidationException("metrics 参数必填");
        }
        if (valueParam == null || valueParam.isBlank()) {
            throw new GatewayValidationException("value 参数必填，且不能为空字符串");
        }
        // Null gives the default of 10, and anything else is clamped into 1..50, so 0 becomes 1
        // and 80 becomes 50.
        int limit = limitParam == null ? 10
                : Math.min(Math.max(limitParam, 1), 50);

        // The tenant must be resolved before any metric lookup, and the loader later needs the
        // TenantConfig itself, not just the id.
        TenantConfig tenant = tenantService.findTenant(tenantId);
        if (tenant == null) {
            throw new GatewayNotFoundException("Tenant '" + tenantId + "' not loaded");
        }

        // ── 2. value 拆分、校验（最多 10 个，每个≤50 字符） ──
        String[] rawValues = valueParam.split("[,，]");
        // The list keeps values in first-seen order and drops duplicates through contains, so "a,
        // a ,b" gives [a, b].
        java.util.List<String> values = new java.util.ArrayList<>();
        StringBuilder warn = new StringBuilder();
        for (String rv : rawValues) {
            String t = rv.trim();
            // Empty pieces from doubled or trailing commas are skipped, so "a,,b," yields two
            // values.
            if (t.isEmpty()) continue;
            if (t.length() > MAX_VALUE_LENGTH) {
                throw new GatewayValidationException(
                        "value \"" + t.substring(0, Math.min(20, t.length())) + "...\" 过长 (>" + MAX_VALUE_LENGTH + " 字符)");
            }
            if (!values.contains(t)) values.add(t);
        }
        // Input made only of commas and spaces passes the isBlank check above but ends up here
        // with no values.
        if (values.isEmpty()) {
            throw new GatewayValidationException("value 参数必填，且不能为空字符串");
        }
        // Truncation comes after de-duplication, so 12 distinct values keep the first 10, and the
        // warning reports 12.
        if (values.size() > MAX_VALUES_PER_REQUEST) {
            warn.append("⚠ 传入 ").append(values.size()).append(" 个 value，已截断到前 ")
                    .append(MAX_VALUES_PER_REQUEST).append(" 个\n\n");
            values = values.subList(0, MAX_VALUES_PER_REQUEST);
        }

        // ── 3. metrics 解析 → 候选维度交集 ──
        String[] metricNames = metricsParam.split("[,，]");
        // Null means no metric token has been processed yet, which keeps it apart from an empty
        // intersection.
        java.util.Set<String> candidateDims = null;
        String firstMetric = null;
        for (String m : metricNames) {
            String mn = m.trim();
            if (mn.isEmpty()) continue;
            if (firstMetric == null) firstMetric = mn;
            // Each token is tried first as a metric code, then as a metric name; one unknown token
            // aborts the whole request.
            MetricIndex mi = cacheService.getMetric(tenantId, mn);
            if (mi == null) mi = cacheService.getMetricByName(tenantId, mn);
            if (mi == null) {
                throw new GatewayNotFoundException(
                        "Metric '" + mn + "' not found. Use metric_search tool to find valid metrics."
                );
            }
            java.util.Set<String> theseDims = new java.util.LinkedHashSet<>();
            for (DimensionInfo d : mi.dimensions()) theseDims.add(d.dimName());
            // The first metric's dimensions seed the set, and intersect keeps the left side's
            // order; for example {region, channel, city} ∩ {city, region} gives {region, city}.
            candidateDims = (candidateDims == null) ? theseDims : intersect(candidateDims, theseDims);
        }
        // The set stays null when metricsParam holds only separators, and becomes empty when the
        // metrics share no dimension.
        if (candidateDims == null || candidateDims.isEmpty()) {
            throw new GatewayValidationException("No common dimensions between metrics [" + metricsParam + "]");
        }

        // dim 名映射（用于结果展示 displayName）
        java.util.Map<String, String> displayNames = new java.util.HashMap<>();
        // Display names come only from the first metric; a dimension missing from this map is
        // shown under its raw name through getOrDefault below.
        MetricIndex primary = cacheService.getMetric(tenantId, firstMetric);
        if (primary == null) primary = cacheService.getMetricByName(tenantId, firstMetric);
        if (primary != null) {
            for (DimensionInfo d : primary.dimensions()) {
                displayNames.put(d.dimName(), d.displayName() == null ? d.dimName() : d.displayName());
            }
        }

        // ── 4. 参数 dim 过滤（如果传入） ──
        if (dimFilter != null && !dimFilter.isBlank()) {
            // The filter has to match a shared dimension name exactly; when it does, the
            // candidates shrink to that one dimension.
            if (!candidateDims.contains(dimFilter)) {
                throw new GatewayValidationException(
                        "Dimension '" + dimFilter + "' not in metric '" + firstMetric + "'. "
                                + "Available: " + candidateDims);
            }
            candidateDims = new java.util.LinkedHashSet<>(java.util.List.of(dimFilter));
        }

        // 应用 skip_dims 黑名单
        java.util.List<String> skipList = properties.getCache().getDimValues().getSkipDims();
        java.util.List<String> skippedBlacklist = new java.util.ArrayList<>();
        java.util.Set<String> effectiveDims = new java.util.LinkedHashSet<>();
        for (String d : candidateDims) {
            if (skipList.contains(d)) { skippedBlacklist.add(d); continue; }
            effectiveDims.add(d);
        }
        if (effectiveDims.isEmpty()) {
            throw new GatewayValidationException(
                    "No resolvable dimensions. All candidates in skip list: " + skippedBlacklist);
        }

        // ── 5. 每个 dim 的 loadStatus（同步触发加载）──
        long now = System.currentTimeMillis();
        java.util.List<String> readyDims = new java.util.ArrayList<>();
        java.util.List<String> notResolvableDims = new java.util.ArrayList<>();
        java.util.List<String> needLoad = new java.util.ArrayList<>();
        for (String d : effectiveDims) {
            java.util.Optional<DimensionValueRepository.DimValueMeta> meta =
                    repository.findMeta(tenantId, d);
            // A missing row or an expired TTL triggers a reload whatever the stored status is. A
            // fresh row with any status other than LOADED or NOT_RESOLVABLE joins neither list, so
            // that dimension is left out until its TTL passes.
            if (meta.isEmpty() || meta.get().ttlExpiresAt() < now) {
                needLoad.add(d);
                continue;
            }
            if ("LOADED".equals(meta.get().status())) readyDims.add(d);
            else if ("NOT_RESOLVABLE".equals(meta.get().status())) notResolvableDims.add(d);
            // 其他状态（如 FAILED）→ 跳过
        }

        // 同步触发加载，串行执行
        for (String d : needLoad) {
            // Loads run one after another on the calling thread, and each can block up to the
            // loader's timeout, so the response time grows with the number of dimensions that need
            // loading.
            DimensionValueLoader.LoadOutcome oc = loader.load(tenant, d);
            switch (oc) {
                case LOADED -> readyDims.add(d);
                case NOT_RESOLVABLE -> notResolvableDims.add(d);
                // Any other outcome leaves the dimension out of both the search and the
                // not-resolvable list.
                default -> { /* FAILED / SKIPPED → 不参与本次搜索 */ }
            }
        }

        // ── 6. 每个 value 遍历 ready 维度搜索 ──
        java.util.List<DimensionResolveFormatter.ValueResult> valueResults = new java.util.ArrayList<>();
        for (String v : values) {
            java.util.List<DimensionResolveFormatter.DimensionMatch> dimHits = new java.util.ArrayList<>();
            for (String d : readyDims) {
                // At most limit matches per dimension are fetched for display, and each one
                // carries its own match type.
                java.util.List<DimensionValueRepository.DimValueMatch> matches =
                        repository.searchValues(tenantId, d, v, limit);
                if (matches.isEmpty()) continue;
                // A second, unbounded search supplies the total behind "showing X of Y"; it runs
                // only when the first search found something.
                int total = countTotalMatches(tenantId, d, v);
                java.util.List<DimensionResolveFormatter.ValueMatch> vms = new java.util.ArrayList<>();
                for (DimensionValueRepository.DimValueMatch m : matches) {
                    vms.add(new DimensionResolveFormatter.ValueMatch(m.value(), m.matchType(), scoreOf(m.matchType())));
                }
                dimHits.add(new DimensionResolveFormatter.DimensionMatch(
                        d, displayNames.getOrDefault(d, d), matches.size(), total, vms));
            }
            // 维度按最高 score 排序，相同时 totalValues 升序
            dimHits.sort((a, b) -> {
                // values() always has at least one element here, because dimensions with no
                // matches were skipped above; the first returned match's score stands for the
                // whole dimension.
                double sa = a.values().get(0).score();
                double sb = b.values().get(0).score();
                if (sa != sb) return Double.compare(sb, sa);
                // On equal top scores, the dimension with fewer total matches comes first; for
                // example, two EXACT hits with totals 3 and 40 are ordered 3, then 40.
                return Integer.compare(a.totalValues(), b.totalValues());
            });
            valueResults.add(new DimensionResolveFormatter.ValueResult(v, dimHits));
        }

        // ── 7. 输出 ──
        DimensionResolveFormatter.ResolveResult r = new DimensionResolveFormatter.ResolveResult(
                firstMetric, valueResults, notResolvableDims);
        String body = DimensionResolveFormatter.format(r);
        // The truncation warning, when there is one, goes in front of the formatted body.
        return warn.toString() + body;
    }

    /* ── helpers ───────────────────────────────────────────────────────────── */

    /** 计算 totalValues：该维度下匹配到的值总数（用于展示"只展示 X/Y"）。 */
    private int countTotalMatches(String tenantId, String dim, String value) {
        // 不设上限重新搜索一次，取结果条数
        return repository.searchValues(tenantId, dim, value, Integer.MAX_VALUE).size();
    }

    /**
     * Maps a repository match type to a sort score: EXACT gives 1.0, PREFIX gives 0.8, and any
     * other string gives 0.6.
     */
    private double scoreOf(String matchType) {
        return switch (matchType) {
            case "EXACT" -> 1.0;
            case "PREFIX" -> 0.8;
            default -> 0.6;
        };
    }

    /**
     * Returns a new set, so a is left unchanged, and the result follows a's iteration order.
     */
    private static java.util.Set<String> intersect(java.util.Set<String> a, java.util.Set<String> b) {
        java.util.Set<String> result = new java.util.LinkedHashSet<>(a);
        result.retainAll(b);
        return result;
    }
}
