/*
 * Shared static helpers for the metric OpenAPI controllers. They read the tenant id and auth
 * overrides stored as servlet request attributes, look up tenants, metrics and per-tenant
 * attribute selections, and render search and dimension results as plain text. The rendering
 * helpers write into a StringBuilder owned by the caller, so a controller can use a whole-result
 * formatter like formatMetricResults or mix the per-line helpers in its own loop. Attribute
 * sub-lines are written only when the tenant's selection set is non-empty. A missing tenant yields
 * an empty selection here, but a not-found error in getTenantConfig.
 */
package com.renvanex.gateway.controller.openapi;

import com.renvanex.gateway.auth.model.ApiKeyInfo;
import com.renvanex.gateway.dimension.model.DimensionAttributes;
import com.renvanex.gateway.dimension.model.DimensionBaselineAttributes;
import com.renvanex.gateway.dimension.model.DimensionInfo;
import com.renvanex.gateway.dimension.service.DimensionKeywordSearchService;
import com.renvanex.gateway.metric.model.BaselineAttributes;
import com.renvanex.gateway.metric.model.MetricAttributes;
import com.renvanex.gateway.metric.model.MetricIndex;
import com.renvanex.gateway.metric.model.MetricInfo;
import com.renvanex.gateway.metric.service.MetricCacheService;
import com.renvanex.gateway.shared.exception.GatewayNotFoundException;
import com.renvanex.gateway.tenant.model.AttributeGroups;
import com.renvanex.gateway.tenant.model.TenantAttributeSelections;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.renvanex.gateway.tenant.service.TenantService;
import com.renvanex.gateway.theme.model.ThemeIndex;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;

final class MetricOpenApiSupport {

    private MetricOpenApiSupport() {}

    static String getTenantId(HttpServletRequest request) {
        return (String) request.getAttribute("tenantId");
    }

    static String getAuthTypeOverride(HttpServletRequest request) {
        // An explicit authType attribute wins. Otherwise a key with isCanPlatformKey set is
        // reported as APIKEY, and any other request gets null, meaning no override.
        String authType = (String) request.getAttribute("authType");
        if (authType != null) return authType;
        ApiKeyInfo keyInfo = (ApiKeyInfo) request.getAttribute("apiKeyInfo");
        return (keyInfo != null && keyInfo.isCanPlatformKey()) ? "APIKEY" : null;
    }

    static String getAuthValueOverride(HttpServletRequest request) {
        // Uses the same order as getAuthTypeOverride, but each value is resolved on its own. An
        // authType attribute without an authValue attribute still picks up the key's value when
        // the key is platform-capable.
        String authValue = (String) request.getAttribute("authValue");
        if (authValue != null) return authValue;
        ApiKeyInfo keyInfo = (ApiKeyInfo) request.getAttribute("apiKeyInfo");
        return (keyInfo != null && keyInfo.isCanPlatformKey()) ? keyInfo.getKey() : null;
    }

    static TenantConfig getTenantConfig(TenantService tenantService, String tenantId) {
        TenantConfig tenant = tenantService.findTenant(tenantId);
        // A missing tenant is an error here, so callers never receive null.
        if (tenant == null) {
            throw new GatewayNotFoundException("Tenant '" + tenantId + "' not loaded");
        }
        return tenant;
    }

    static MetricIndex resolveMetric(MetricCacheService cacheService, String tenantId, String metricId) {
        // The argument is tried as a metric id first and only then as a name, so an id match wins.
        // The result is null when neither lookup succeeds, and callers must handle that.
        MetricIndex metric = cacheService.getMetric(tenantId, metricId);
        if (metric == null) {
            metric = cacheService.getMetricByName(tenantId, metricId);
        }
        return metric;
    }

    static List<DimensionInfo> narrowByTheme(List<DimensionInfo> dims, ThemeIndex theme) {
        if (dims == null) return List.of();
        // A null theme returns the input list itself, unfiltered.
        if (theme == null) return dims;
        Set<String> allow = theme.dimNames();
        // Input order is kept. For example, dims [region, channel, sku] with theme names {sku,
        // region} give [region, sku], as an unmodifiable list.
        return dims.stream().filter(d -> allow.contains(d.dimName())).toList();
    }

    static String formatMetricResults(MetricCacheService cacheService, String tenantId,
                                      String keyword, List<MetricInfo> results,
                                      TenantAttributeSelections sel) {
        if (results.isEmpty()) {
            return "No metrics found matching '" + keyword + "'. Try broader keywords.";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Found ").append(results.size()).append(" metric(s) matching '")
          .append(keyword).append("':\n");
        for (MetricInfo m : results) {
            appendMetricLine(sb, m);
            // Sub-lines need the full MetricIndex, which is fetched by metricCode. The fetch is
            // skipped when no attributes are selected, and a metric missing from the cache simply
            // gets no sub-lines.
            if (sel != null && !sel.isEmpty()) {
                MetricIndex idx = cacheService.getMetric(tenantId, m.metricCode());
                if (idx != null) appendAttributeSubLines(sb, idx.attributes(), sel);
            }
        }
        sb.append("\nUse metric_dimensions tool to get dimension details.");
        return sb.toString().stripTrailing();
    }

    static TenantAttributeSelections loadMetricSelections(TenantService tenantService, String tenantId) {
        TenantConfig t = tenantService.findTenant(tenantId);
        return (t != null) ? t.getMetricAttributeSelections() : TenantAttributeSelections.EMPTY;
    }

    static void appendAttributeSubLines(StringBuilder sb, MetricAttributes attrs,
                                        TenantAttributeSelections sel) {
        if (attrs == null || sel == null) return;
        // Groups come from the selection's display keys, not from the metric. group(groupName)
        // must return a map, because isEmpty is called on it with no null check.
        for (String groupName : AttributeGroups.sort(sel.displayKeys().keySet())) {
            Map<String, String> values = attrs.group(groupName);
            if (values.isEmpty()) continue;
            for (String key : sel.forDisplay(groupName)) {
                // Baseline keys and null or empty values are skipped. For example, group g, key k
                // and value v give the line '  · g.k: v'.
                if (BaselineAttributes.contains(groupName, key)) continue;
                String v = values.get(key);
                if (v != null && !v.isEmpty()) {
                    sb.append("  · ").append(groupName).append('.').append(key)
                      .append(": ").append(v).append('\n');
                }
            }
        }
    }

    static void appendDimAttributeSubLines(StringBuilder sb, DimensionAttributes attrs,
                                           TenantAttributeSelections dimSel) {
        if (attrs == null || dimSel == null) return;
        // Same walk as appendAttributeSubLines, but the filter is DimensionBaselineAttributes.
        for (String groupName : AttributeGroups.sort(dimSel.displayKeys().keySet())) {
            Map<String, String> values = attrs.group(groupName);
            if (values.isEmpty()) continue;
            for (String key : dimSel.forDisplay(groupName)) {
                if (DimensionBaselineAttributes.contains(groupName, key)) continue;
                String v = values.get(key);
                if (v != null && !v.isEmpty()) {
                    sb.append("  · ").append(groupName).append('.').append(key)
                      .append(": ").append(v).append('\n');
                }
            }
        }
    }

    static TenantAttributeSelections loadDimSelections(TenantService tenantService, String tenantId) {
        TenantConfig t = tenantService.findTenant(tenantId);
        return (t != null) ? t.getDimensionAttributeSelections() : TenantAttributeSelections.EMPTY;
    }

    static void appendMetricLine(StringBuilder sb, MetricInfo m) {
        sb.append("- ").append(m.metricName());
        sb.append(" | ").append(m.displayName());
        // The description is shown only when it is present and differs from the display name. For
        // example, name m1, display Sales, description Sales, type SUM and 3 dimensions give '- m1
        // | Sales [SUM] (3 dims)'.
        if (m.description() != null && !m.description().equals(m.displayName())) {
            sb.append(" | ").append(m.description());
        }
        appendTypeTag(sb, m.type());
        sb.append(" (").append(m.dimensionCount()).append(" dims)\n");
    }

    static void appendTypeTag(StringBuilder sb, String type) {
        if (type != null && !type.isBlank()) sb.append(" [").append(type).append("]");
    }

    static String formatDimensions(MetricIndex metric,
                                   List<DimensionKeywordSearchService.DimMatch> dims,
                                   String keyword, TenantAttributeSelections dimSel) {
        StringBuilder sb = new StringBuilder();
        sb.append("Metric '").append(metric.displayName()).append("' (")
          .append(metric.metricName()).append(")");
        // The filter note appears only for a non-blank keyword. The count is dims.size() as
        // passed, and the text is not stripped, so it ends with a newline.
        if (keyword != null && !keyword.isBlank()) {
            sb.append(" — filtered by '").append(keyword).append("'");
        }
        sb.append(", ").append(dims.size()).append(" dimension(s):\n");
        for (DimensionKeywordSearchService.DimMatch dm : dims) {
            appendDimensionLine(sb, dm, dimSel);
        }
        return sb.toString();
    }

    /** cannotConfirm 非空时在结果末尾追加纯文本警告。 */
    static String formatDimensions(MetricIndex metric,
                                   List<DimensionKeywordSearchService.DimMatch> dims,
                                   String keyword, TenantAttributeSelections dimSel,
                                   List<String> cannotConfirm) {
        // The warning is added after a blank line only when there are unconfirmed names. Otherwise
        // the base text is returned unchanged.
        String base = formatDimensions(metric, dims, keyword, dimSel);
        if (cannotConfirm != null && !cannotConfirm.isEmpty()) {
            return base + "\n⚠ 无法确认 '" + keyword + "' 是否属于以下维度"
                    + "(CAN 超时/出错或高基数未加载): "
                    + String.join(", ", cannotConfirm)
                    + "。可改用 dimensions_resolve 工具做权威解析。";
        }
        return base;
    }

    static void appendDimensionLine(StringBuilder sb, DimensionKeywordSearchService.DimMatch dm,
                                    TenantAttributeSelections dimSel) {
        DimensionInfo d = dm.dim();
        sb.append("- ").append(d.dimName()).append('(').append(d.displayName()).append(')');
        // For example, region(Region) with values [east, west] and hasMore set gives '-
        // region(Region): east, west, ...'.
        if (!dm.values().isEmpty()) {
            sb.append(": ").append(String.join(", ", dm.values()));
            if (dm.hasMore()) sb.append(", ...");
        }
        sb.append('\n');
        if (dimSel != null && !dimSel.isEmpty()) {
            appendDimAttributeSubLines(sb, d.attributes(), dimSel);
        }
    }
}
