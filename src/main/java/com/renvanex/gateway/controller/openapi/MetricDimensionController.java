package com.renvanex.gateway.controller.openapi;

import com.renvanex.gateway.dimension.service.DimensionKeywordSearchService;
import com.renvanex.gateway.dimension.service.DimensionResolveService;
import com.renvanex.gateway.metric.model.MetricIndex;
import com.renvanex.gateway.metric.service.MetricCacheService;
import com.renvanex.gateway.shared.exception.GatewayNotFoundException;
import com.renvanex.gateway.tenant.model.TenantAttributeSelections;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.renvanex.gateway.tenant.service.TenantService;
import com.renvanex.gateway.theme.model.ThemeIndex;
import com.renvanex.gateway.theme.service.DataThemeService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Open API controller for metric dimension queries.
 *
 * Provides keyword-based filtering and dimension resolution.
 */
@RestController
@RequestMapping("/api")
public class MetricDimensionController {

    /** In-memory cache of metric metadata. */
    private final MetricCacheService cacheService;
    /** Tenant service providing tenant configuration. */
    private final TenantService tenantService;
    /** Service resolving dimension values. */
    private final DimensionResolveService resolveService;
    /** Theme service resolving a theme id into its metric/dimension restrictions. */
    private final DataThemeService dataThemeService;
    /** Keyword search service filtering dimensions by keyword. */
    private final DimensionKeywordSearchService keywordSearchService;

    public MetricDimensionController(MetricCacheService cacheService,
                                    TenantService tenantService,
                                    DimensionResolveService resolveService,
                                    DataThemeService dataThemeService,
                                    DimensionKeywordSearchService keywordSearchService) {
        this.cacheService = cacheService;
        this.tenantService = tenantService;
        this.resolveService = resolveService;
        this.dataThemeService = dataThemeService;
        this.keywordSearchService = keywordSearchService;
    }

    /**
     * Get dimensions of a metric, optionally filtered by keyword and restricted by theme.
     *
     * @param metricId  metric name or display name
     * @param keyword   optional keyword to filter dimensions
     * @param themeId   optional data theme id for dimension restriction
     * @param request   HTTP request with tenant context and auth overrides
     * @return plain-text dimension list for the metric
     */
    @GetMapping(value = "/metrics/{metricId}/dimensions", produces = "text/plain;charset=UTF-8")
    public String getMetricDimensions(@PathVariable String metricId,
                                      @RequestParam(required = false) String keyword,
                                      @RequestParam(required = false) String themeId,
                                      HttpServletRequest request) {
        String tenantId = MetricOpenApiSupport.getTenantId(request);
        // The theme is resolved before the metric. A null theme means no metric or dimension
        // restriction, as the null checks below show.
        ThemeIndex theme = dataThemeService.resolveTheme(tenantId, themeId);

        // Returns null when neither the name nor the display name matches. That case is reported
        // as not found.
        MetricIndex metric = MetricOpenApiSupport.resolveMetric(cacheService, tenantId, metricId);
        if (metric == null) {
            throw new GatewayNotFoundException(
                    "Metric '" + metricId + "' not found. Use metric_search tool to find valid metrics.");
        }

        // A theme can exclude this metric; dimensions of a theme-excluded metric are not returned.
        if (theme != null && !theme.metricNames().contains(metric.metricName())) {
            throw new GatewayNotFoundException(
                    "Metric '" + metric.metricName() + "' not in theme '" + theme.name() + "'");
        }

        // Tenant config and auth overrides are read only after the metric and theme checks pass.
        // An unknown or excluded metric is therefore reported first.
        TenantConfig tenant = MetricOpenApiSupport.getTenantConfig(tenantService, tenantId);
        String authType = MetricOpenApiSupport.getAuthTypeOverride(request);
        String authValue = MetricOpenApiSupport.getAuthValueOverride(request);

        TenantAttributeSelections dimSel = MetricOpenApiSupport.loadDimSelections(tenantService, tenantId);

        // The metric's dimensions are narrowed to the theme before the keyword search, so no
        // dimension excluded by the theme can match.
        DimensionKeywordSearchService.SearchResult res = keywordSearchService.search(
                tenant, MetricOpenApiSupport.narrowByTheme(metric.dimensions(), theme),
                keyword, authType, authValue);

        // cannotConfirm is passed through so the formatter can flag dimensions the keyword search
        // could not settle.
        return MetricOpenApiSupport.formatDimensions(metric, res.dims(), keyword, dimSel, res.cannotConfirm());
    }


    /**
     * Get common dimensions across multiple metrics.
     *
     * For a single metric, delegates to the same dimension search.
     * For multiple metrics, lists each metric's dimensions and the intersection (common dimensions).
     *
     * @param metricNames comma- or Chinese-comma-separated metric names
     * @param keyword     optional keyword to filter dimensions
     * @param themeId     optional data theme id for dimension restriction
     * @param request     HTTP request with tenant context and auth overrides
     * @return plain-text common dimensions across searched metrics
     */
    @GetMapping(value = "/metrics/dimensions", produces = "text/plain;charset=UTF-8")
    public String getBatchDimensions(@RequestParam String metricNames,
                                     @RequestParam(required = false) String keyword,
                                     @RequestParam(required = false) String themeId,
                                     HttpServletRequest request) {
        String tenantId = MetricOpenApiSupport.getTenantId(request);
        ThemeIndex theme = dataThemeService.resolveTheme(tenantId, themeId);
        TenantConfig tenant = MetricOpenApiSupport.getTenantConfig(tenantService, tenantId);
        String authType = MetricOpenApiSupport.getAuthTypeOverride(request);
        String authValue = MetricOpenApiSupport.getAuthValueOverride(request);
        TenantAttributeSelections dimSel = MetricOpenApiSupport.loadDimSelections(tenantService, tenantId);

        // Splits on both the ASCII comma and the full-width comma, the same way as the breakdown
        // endpoint.
        String[] names = metricNames.split("[,，]");
        List<MetricIndex> metrics = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // An unknown or theme-excluded name adds a warning and is skipped. The remaining names are
        // still processed, and the warnings lead the output.
        for (String name : names) {
            String trimmed = name.trim();
            if (trimmed.isEmpty()) continue;
            MetricIndex metric = MetricOpenApiSupport.resolveMetric(cacheService, tenantId, trimmed);
            if (metric == null) {
                sb.append("⚠ Metric '").append(trimmed).append("' not found. Use metric_search tool to find valid metrics.\n\n");
                continue;
            }
            // A theme can exclude this metric; warn and skip it.
            if (theme != null && !theme.metricNames().contains(metric.metricName())) {
                sb.append("⚠ Metric '").append(trimmed).append("' excluded by theme '").append(theme.name()).append("'\n\n");
                continue;
            }
            metrics.add(metric);
        }

        // With a theme, an empty result returns only the collected warnings, which can be "" when
        // every name was blank. Without a theme, it is a not-found error.
        if (metrics.isEmpty()) {
            if (theme != null) {
                return sb.toString().stripTrailing();
            }
            throw new GatewayNotFoundException("No valid metrics found. Use metric_search tool to find valid metrics.");
        }

        // A single valid metric uses the same search and format as the single-metric endpoint,
        // skips batchSearch, and keeps any warnings before it.
        if (metrics.size() == 1) {
            MetricIndex m = metrics.get(0);
            DimensionKeywordSearchService.SearchResult res = keywordSearchService.search(
                    tenant, MetricOpenApiSupport.narrowByTheme(m.dimensions(), theme), keyword, authType, authValue);
            return sb + MetricOpenApiSupport.formatDimensions(m, res.dims(), keyword, dimSel, res.cannotConfirm());
        }

        // batchSearch gets the theme itself, not pre-narrowed dimensions, unlike the single-metric
        // search.
        DimensionKeywordSearchService.BatchResult batchResult = keywordSearchService.batchSearch(
                tenant, metrics, keyword, theme, authType, authValue);

        for (MetricIndex m : metrics) {
            // A metric missing from perMetric is listed with 0 dimensions instead of failing.
            List<DimensionKeywordSearchService.DimMatch> dims = batchResult.perMetric().getOrDefault(m, List.of());
            sb.append("## ").append(m.displayName())
              .append(" (").append(m.metricName()).append("), ")
              .append(dims.size()).append(" dim(s):\n");
            for (DimensionKeywordSearchService.DimMatch dm : dims) {
                MetricOpenApiSupport.appendDimensionLine(sb, dm, dimSel);
            }
            sb.append('\n');
        }

        List<DimensionKeywordSearchService.DimMatch> intersection = batchResult.intersection();
        // The intersection is taken from batchResult, so an empty one prints an explicit "none"
        // line.
        if (!intersection.isEmpty()) {
            sb.append("## COMMON dimensions (intersection), ")
              .append(intersection.size()).append(" dim(s):\n");
            for (DimensionKeywordSearchService.DimMatch dm : intersection) {
                MetricOpenApiSupport.appendDimensionLine(sb, dm, dimSel);
            }
        } else {
            sb.append("## COMMON dimensions: none (no shared dimensions)\n");
        }

        // This warning says the keyword could not be confirmed for the listed dimensions and
        // points to dimensions_resolve. A null keyword prints as 'null'.
        if (!batchResult.cannotConfirm().isEmpty()) {
            sb.append("\n⚠ 无法确认 '").append(keyword).append("' 是否属于: ")
              .append(String.join(", ", batchResult.cannotConfirm()))
              .append("。可改用 dimensions_resolve 工具做权威解析。\n");
        }

        return sb.toString();
    }


    /**
     * Resolve a dimension value via the resolve service.
     *
     * @param metrics optional comma/Chinese-comma separated metric names
     * @param value   dimension value to resolve
     * @param dim     optional dimensionName filter
     * @param limit   optional max rows
     * @param request HTTP request with tenant context
     * @return plain-text resolution result
     */
    @GetMapping(value = "/metrics/dimensions/resolve", produces = "text/plain;charset=UTF-8")
    public String resolveDimension(@RequestParam(required = false) String metrics,
                                   @RequestParam(required = false) String value,
                                   @RequestParam(required = false) String dim,
                                   @RequestParam(required = false) Integer limit,
                                   HttpServletRequest request) {
        String tenantId = MetricOpenApiSupport.getTenantId(request);
        // Every parameter is optional here. Any validation and the tenant config lookup happen
        // inside resolveService, not in this endpoint.
        return resolveService.resolve(tenantId, metrics, value, dim, limit);
    }
}
