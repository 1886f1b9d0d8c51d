/*
 * Serves two plain-text metric endpoints for the request's tenant: a keyword search and a paged
 * listing. Both can be narrowed by a theme that DataThemeService resolves from themeId. The search
 * delegates matching to MetricSearchService and reuses MetricOpenApiSupport for lines and
 * attribute sub-lines. The listing reads every cached metric from MetricCacheService and pages it
 * in memory.
 */
package com.renvanex.gateway.controller.openapi;

import com.renvanex.gateway.config.GatewayProperties;
import com.renvanex.gateway.metric.model.MetricIndex;
import com.renvanex.gateway.metric.model.MetricInfo;
import com.renvanex.gateway.metric.service.MetricCacheService;
import com.renvanex.gateway.metric.service.MetricSearchService;
import com.renvanex.gateway.tenant.model.TenantAttributeSelections;
import com.renvanex.gateway.tenant.service.TenantService;
import com.renvanex.gateway.theme.model.ThemeIndex;
import com.renvanex.gateway.theme.service.DataThemeService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class MetricSearchController {

    private final MetricSearchService searchService;
    private final MetricCacheService cacheService;
    private final GatewayProperties gatewayProperties;
    private final TenantService tenantService;
    private final DataThemeService dataThemeService;

    public MetricSearchController(MetricSearchService searchService,
                                  MetricCacheService cacheService,
                                  GatewayProperties gatewayProperties,
                                  TenantService tenantService,
                                  DataThemeService dataThemeService) {
        this.searchService = searchService;
        this.cacheService = cacheService;
        this.gatewayProperties = gatewayProperties;
        this.tenantService = tenantService;
        this.dataThemeService = dataThemeService;
    }

    @GetMapping(value = "/metrics/search", produces = "text/plain;charset=UTF-8")
    public String searchMetrics(
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) Integer pageSize,
            @RequestParam(required = false) String themeId,
            HttpServletRequest request) {

        String tenantId = MetricOpenApiSupport.getTenantId(request);
        TenantAttributeSelections sel = MetricOpenApiSupport.loadMetricSelections(tenantService, tenantId);
        // A missing or non-positive pageSize falls back to the configured default, so pageSize=0
        // behaves as if no pageSize were given.
        int limit = (pageSize != null && pageSize > 0)
                ? pageSize : gatewayProperties.getSearch().getDefaultPageSize();

        ThemeIndex theme = dataThemeService.resolveTheme(tenantId, themeId);

        // With no keyword, the service is called with null and the result goes through the
        // single-keyword formatter.
        if (keyword == null || keyword.isBlank()) {
            List<MetricInfo> results = searchService.search(tenantId, null, limit, theme);
            return MetricOpenApiSupport.formatMetricResults(cacheService, tenantId, null, results, sel);
        }

        // The keyword is split on both ASCII and full-width commas. String.split drops trailing
        // empty parts, and the loop below skips leading or middle empty parts.
        String[] keywords = keyword.split("[,，]");
        if (keywords.length == 1) {
            List<MetricInfo> results = searchService.search(tenantId, keyword.trim(), limit, theme);
            return MetricOpenApiSupport.formatMetricResults(cacheService, tenantId, keyword.trim(), results, sel);
        }

        StringBuilder sb = new StringBuilder();
        // One set is shared across all keywords, so a metric matched by several keywords is listed
        // only under the first. For example, with 'gmv,orders' a metric hit by both appears under
        // [gmv] only. Each keyword still searches with the full limit, so the output can hold up
        // to limit times the number of keywords.
        Set<String> seen = new LinkedHashSet<>();
        for (String kw : keywords) {
            String trimmed = kw.trim();
            if (trimmed.isEmpty()) continue;
            List<MetricInfo> results = searchService.search(tenantId, trimmed, limit, theme);
            // seen.add returns false for names already shown, and that is what drops them. The
            // filter changes shared state as it goes, so encounter order decides which keyword
            // keeps a metric.
            List<MetricInfo> unique = results.stream()
                    .filter(m -> seen.add(m.metricName()))
                    .toList();
            if (!unique.isEmpty()) {
                sb.append("[").append(trimmed).append("] ")
                  .append(unique.size()).append(" metric(s):\n");
                for (MetricInfo m : unique) {
                    MetricOpenApiSupport.appendMetricLine(sb, m);
                    if (sel != null && !sel.isEmpty()) {
                        MetricIndex idx = cacheService.getMetric(tenantId, m.metricCode());
                        if (idx != null) MetricOpenApiSupport.appendAttributeSubLines(sb, idx.attributes(), sel);
                    }
                }
                sb.append('\n');
            } else {
                // A keyword whose hits were all shown earlier still gets a line, so every keyword
                // is accounted for.
                sb.append("[").append(trimmed).append("] no new matches\n\n");
            }
        }
        sb.append("\nUse metric_dimensions tool to get dimension details for any metric.");
        return sb.toString().stripTrailing();
    }

    @GetMapping(value = "/metrics/list", produces = "text/plain;charset=UTF-8")
    public String listMetrics(
            @RequestParam(defaultValue = "1") int pageNumber,
            @RequestParam(defaultValue = "50") int pageSize,
            @RequestParam(required = false) String themeId,
            HttpServletRequest request) {

        String tenantId = MetricOpenApiSupport.getTenantId(request);
        ThemeIndex theme = dataThemeService.resolveTheme(tenantId, themeId);
        // A null theme keeps all metrics. Otherwise only metrics whose metricName is in the
        // theme's set are kept.
        List<MetricIndex> all = cacheService.getAllMetrics(tenantId).stream()
                .filter(m -> theme == null || theme.metricNames().contains(m.metricName()))
                .collect(Collectors.toCollection(ArrayList::new));

        int total = all.size();
        // Page numbers below 1 are clamped to 1, and the header shows the clamped value. With 120
        // metrics and pageSize 50, page 3 gives from 100 and to 120 with no hasNext hint. Page 4
        // gives from 150, which falls to the no-data branch.
        pageNumber = Math.max(pageNumber, 1);
        int from = (pageNumber - 1) * pageSize;
        int to = Math.min(from + pageSize, total);

        StringBuilder sb = new StringBuilder();
        sb.append("Metrics list (page ").append(pageNumber)
          .append(", total ").append(total).append("):\n");

        if (from < total) {
            List<MetricIndex> page = all.subList(from, to);
            for (MetricIndex m : page) {
                sb.append("- ").append(m.metricName()).append(" | ").append(m.displayName());
                MetricOpenApiSupport.appendTypeTag(sb, m.type());
                // Only a status other than ONLINE is tagged, so the usual case stays untagged.
                if (!"ONLINE".equals(m.status())) {
                    sb.append(" [").append(m.status()).append("]");
                }
                sb.append('\n');
            }
            if (to < total) {
                sb.append("\n(hasNext=true, use pageNumber=").append(pageNumber + 1).append(" for more)");
            }
        } else {
            sb.append("(no data on this page)");
        }

        return sb.toString();
    }
}
