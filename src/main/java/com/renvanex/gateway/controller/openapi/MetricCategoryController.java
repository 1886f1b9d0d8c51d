package com.renvanex.gateway.controller.openapi;

import com.renvanex.gateway.category.model.ResourceCategoryType;
import com.renvanex.gateway.category.service.ResourceCategorySnapshotService;
import com.renvanex.gateway.metric.model.MetricIndex;
import com.renvanex.gateway.metric.service.MetricCacheService;
import com.renvanex.gateway.tenant.service.TenantService;
import com.renvanex.gateway.theme.service.ThemeResourceSnapshotCatalog;
import com.fasterxml.jackson.databind.JsonNode;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Open API controller for metric category listing and browsing.
 */
@RestController
@RequestMapping("/api")
public class MetricCategoryController {

    /** Category snapshot service providing the category tree. */
    private final ResourceCategorySnapshotService categorySnapshotService;
    /** In-memory cache used to resolve metrics in a category. */
    private final MetricCacheService metricCacheService;
    /** Snapshot catalog listing metric names per category. */
    private final ThemeResourceSnapshotCatalog snapshotCatalog;
    /** Tenant service providing tenant configuration. */
    private final TenantService tenantService;

    public MetricCategoryController(ResourceCategorySnapshotService categorySnapshotService,
                                    MetricCacheService metricCacheService,
                                    ThemeResourceSnapshotCatalog snapshotCatalog,
                                    TenantService tenantService) {
        this.categorySnapshotService = categorySnapshotService;
        this.metricCacheService = metricCacheService;
        this.snapshotCatalog = snapshotCatalog;
        this.tenantService = tenantService;
    }

    /**
     * List metric categories as a tree, returned as text.
     *
     * @param request HTTP request with tenant context
     * @return plain-text tree with category names and IDs
     */
    @GetMapping(value = "/metrics/categories", produces = "text/plain;charset=UTF-8")
    public String getCategories(HttpServletRequest request) {
        String tenantId = MetricOpenApiSupport.getTenantId(request);
        // Validate tenant config exists.
        MetricOpenApiSupport.getTenantConfig(tenantService, tenantId);
        // An empty list ends the request with a message. It is not an error.
        List<JsonNode> categories = categorySnapshotService.listCategories(tenantId, ResourceCategoryType.METRIC);
        if (categories.isEmpty()) {
            return "No metric categories found.";
        }

        Map<String, List<JsonNode>> childrenMap = new LinkedHashMap<>();
        List<JsonNode> roots = new ArrayList<>();
        // All ids are collected before any parent links are built. This lets a child link to a
        // parent that comes later in the list. A missing or null id is stored as "".
        Set<String> ids = new LinkedHashSet<>();
        for (JsonNode category : categories) {
            ids.add(textOrEmpty(category, "id"));
        }
        for (JsonNode cat : categories) {
            String parentId = cat.has("parentId") && !cat.get("parentId").isNull()
                    ? cat.get("parentId").asText() : null;
            // A category whose parentId is null, absent, or not among the listed ids becomes a
            // root. Orphans are shown at the top level rather than dropped.
            if (parentId != null && ids.contains(parentId)) {
                childrenMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(cat);
            } else {
                roots.add(cat);
            }
        }

        StringBuilder sb = new StringBuilder();
        // The total is the size of the input list, not the number of lines printed below.
        sb.append("Metric categories (").append(categories.size()).append(" total):\n");
        for (JsonNode root : roots) {
            printCategory(sb, root, childrenMap, 0);
        }
        sb.append("\nUse metric_search tool with action=\"category\" and category id to list metrics under a category.");
        return sb.toString();
    }

    /**
     * Recursively print a category and its children.
     *
     * @param sb          output builder
     * @param cat         current category node
     * @param childrenMap children map for tree traversal
     * @param depth       indentation depth
     */
    private void printCategory(StringBuilder sb, JsonNode cat, Map<String, List<JsonNode>> childrenMap, int depth) {
        // Each depth level adds two spaces, so depth 2 indents by four spaces.
        String indent = "  ".repeat(depth);
        String id = cat.has("id") ? cat.get("id").asText() : "";
        String name = cat.has("name") ? cat.get("name").asText() : "";
        sb.append(indent).append("- ").append(name).append(" (id=").append(id).append(")\n");

        // Children are looked up by this node's id, which must match the parentId keys built in
        // getCategories.
        List<JsonNode> children = childrenMap.get(id);
        if (children != null) {
            for (JsonNode child : children) {
                printCategory(sb, child, childrenMap, depth + 1);
            }
        }
    }

    /**
     * List metrics whose metricName is in the named category's metric-name set.
     *
     * The category snapshot maps category IDs to metric names; metrics are resolved
     * from the in-memory cache, filtered to that set, sorted by metricName ASC, and
     * paged via pageNumber/pageSize.
     *
     * @param categoryId  id of the category to browse
     * @param pageNumber  page number (default 1)
     * @param pageSize    page size (default 50)
     * @param request     HTTP request with tenant context
     * @return plain-text list of metrics in the category
     */
    @GetMapping(value = "/metrics/categories/{categoryId}", produces = "text/plain;charset=UTF-8")
    public String getMetricsByCategory(@PathVariable String categoryId,
                                       @RequestParam(defaultValue = "1") int pageNumber,
                                       @RequestParam(defaultValue = "50") int pageSize,
                                       HttpServletRequest request) {
        String tenantId = MetricOpenApiSupport.getTenantId(request);
        // Validate tenant config exists.
        MetricOpenApiSupport.getTenantConfig(tenantService, tenantId);
        ThemeResourceSnapshotCatalog.TenantSnapshot snapshot = snapshotCatalog.load(tenantId);
        // An unknown category id gives an empty set. The result is then a header with 0 metrics,
        // not a not-found error.
        Set<String> allowedMetricNames = snapshot.metricNamesByCategoryId().getOrDefault(categoryId, Set.of());
        Collection<MetricIndex> cachedMetrics = metricCacheService.getAllMetrics(tenantId);
        List<MetricIndex> metrics = cachedMetrics.stream()
                .filter(metric -> allowedMetricNames.contains(metric.metricName()))
                .sorted(Comparator.comparing(MetricIndex::metricName, Comparator.nullsLast(String::compareTo)))
                .toList();
        int total = metrics.size();
        // Page numbers start at 1. For example, pageNumber=3 and pageSize=50 give from=100 and
        // to=min(total, 150). A pageNumber of 0 or less clamps to the first page.
        int from = Math.max(0, (pageNumber - 1) * pageSize);
        int to = Math.min(total, from + pageSize);
        boolean hasNext = to < total;

        StringBuilder sb = new StringBuilder();
        sb.append("Category '").append(categoryId).append("' (")
                .append(total).append(" metrics, page ").append(pageNumber).append("):\n");
        // A page past the end prints only the header. This check also keeps subList from getting
        // from > to.
        if (from < total) {
            for (MetricIndex metric : metrics.subList(from, to)) {
                String name = metric.metricName() == null ? "" : metric.metricName();
                String display = metric.displayName() == null ? "" : metric.displayName();
                String desc = metric.description() == null ? "" : metric.description();
                String type = metric.type() == null ? "" : metric.type();
                String status = metric.status() == null ? "" : metric.status();
                sb.append("- ").append(name).append(" | ").append(display);
                // The description is shown only when it is non-empty and differs from the display
                // name.
                if (desc != null && !desc.isEmpty() && !desc.equals(display)) {
                    sb.append(" | ").append(desc);
                }
                MetricOpenApiSupport.appendTypeTag(sb, type);
                // The status tag is shown only for metrics that are not ONLINE. An empty status
                // prints " []".
                if (!"ONLINE".equals(status)) {
                    sb.append(" [").append(status).append("]");
                }
                sb.append('\n');
            }
        }
        if (hasNext) {
            sb.append("\n(hasNext=true, use pageNumber=").append(pageNumber + 1).append(" for more)");
        }
        return sb.toString();
    }

    /** Return the text value of {@code field} or {@code ""} when absent or null. */
    private String textOrEmpty(JsonNode node, String field) {
        // A JSON null counts the same as a missing field and gives "".
        JsonNode value = node.get(field);
        return value != null && !value.isNull() ? value.asText() : "";
    }
}
