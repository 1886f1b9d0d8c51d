/*
 * Checks batches of metric create, update and delete bodies before they go upstream, collecting
 * each problem as a ResourceValidationIssue instead of stopping at the first. Each batch method
 * first finds values repeated inside the request. It then loads the tenant's metric index, which
 * is re-synced when stale, plus the dataset index and, for create and update, the category id set
 * from one upstream call. Each item is checked against these. Issues carry the item's position in
 * the caller's list. A failed sync or an upstream error aborts the whole batch with an exception
 * instead of returning issues.
 */
package com.renvanex.gateway.can.service.resource;

import com.renvanex.gateway.can.client.CanErrorMessageExtractor;
import com.renvanex.gateway.can.client.CanResourceClient;
import com.renvanex.gateway.can.service.DatasetCacheService;
import com.renvanex.gateway.metric.service.MetricCacheService;
import com.renvanex.gateway.shared.exception.GatewayInternalException;
import com.renvanex.gateway.shared.exception.UpstreamBusinessException;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class MetricValidateService {
    /**
     * A cached metric index whose last refresh is older than this is re-synced before use; e.g.
     * refreshed 6 minutes ago leads to a sync, 4 minutes ago reuses the cache.
     */
    private static final Duration VALIDATE_FRESHNESS = Duration.ofMinutes(5L);
    private static final String METRIC_CATEGORY_TYPE = "CATEGORY_METRIC";
    /**
     * Category id that validateCategoryReference accepts without looking it up in the upstream
     * category list.
     */
    private static final String DEFAULT_CATEGORY_ID = "-1";

    /**
     * Codes for values repeated inside one request; each item carrying the repeated value gets its
     * own issue.
     */
    private static final String CODE_REQUEST_DUPLICATE_NAME = "REQUEST_DUPLICATE_NAME";
    private static final String CODE_REQUEST_DUPLICATE_DISPLAY_NAME = "REQUEST_DUPLICATE_DISPLAY_NAME";

    /**
     * Codes for values that already belong to a metric in the tenant's index.
     */
    private static final String CODE_NAME_CONFLICT = "NAME_CONFLICT";
    private static final String CODE_DISPLAY_NAME_CONFLICT = "DISPLAY_NAME_CONFLICT";

    /**
     * Target codes cover metrics missing from the index; reference codes cover unknown category
     * ids and dataset names.
     */
    private static final String CODE_TARGET_NOT_FOUND = "TARGET_NOT_FOUND";
    private static final String CODE_REFERENCE_NOT_FOUND = "REFERENCE_NOT_FOUND";

    private final MetricCacheService metricCacheService;
    private final DatasetCacheService datasetCacheService;
    private final CanResourceClient canResourceClient;

    public MetricValidateService(MetricCacheService metricCacheService,
                                 DatasetCacheService datasetCacheService,
                                 CanResourceClient canResourceClient) {
        this.metricCacheService = metricCacheService;
        this.datasetCacheService = datasetCacheService;
        this.canResourceClient = canResourceClient;
    }

    /**
     * No name or display name may repeat within the batch or already exist in the tenant's metric
     * index, category ids must exist upstream, and ATOMIC metrics must name a known dataset; the
     * result is passed only when no issue was collected.
     */
    public ResourceValidationResult validateBatchCreate(TenantConfig tenant,
                                                        String authTypeOverride,
                                                        String authValueOverride,
                                                        List<ObjectNode> items) {
        List<ResourceValidationIssue> errors = new ArrayList<>();
        // Duplicate checks run before any index is loaded, so their issues come first in the
        // result, names before display names.
        collectRequestDuplicates(indexedItems(items), "metricName", "metric_name",
                CODE_REQUEST_DUPLICATE_NAME, errors);
        collectRequestDuplicates(indexedItems(items), "metricDisplayName", "metric_display_name",
                CODE_REQUEST_DUPLICATE_DISPLAY_NAME, errors);

        // Each index is loaded once per batch so every item is checked against the same snapshot;
        // any of these three loads can throw and abort the batch.
        MetricCacheService.MetricDimensionExactIndex index = loadFreshMetricIndex(tenant);
        DatasetCacheService.DatasetExactIndex datasetIndex = loadFreshDatasetIndex(tenant);
        Set<String> categoryIds = loadCategoryIds(tenant, authTypeOverride, authValueOverride,
                METRIC_CATEGORY_TYPE);
        for (int i = 0; i < items.size(); i++) {
            ObjectNode item = items.get(i);
            // Missing or blank values become null and skip the existence checks; they are not
            // reported here.
            String name = canonical(item.path("metricName").asText(null));
            String displayName = canonical(item.path("metricDisplayName").asText(null));

            if (name != null && index.metricsByName().containsKey(name)) {
                errors.add(issue(CODE_NAME_CONFLICT,
                        "metric_name already exists: " + name, "metric_name", i));
            }
            // A display name conflicts when any metric owns it; unlike update, there is no
            // exemption for the item itself.
            if (displayName != null && !index.metricDisplayNames().getOrDefault(displayName, Set.of()).isEmpty()) {
                errors.add(issue(CODE_DISPLAY_NAME_CONFLICT,
                        "metric_display_name already exists: " + displayName, "metric_display_name", i));
            }
            validateCategoryReference(item, categoryIds, "metricCategoryId", "metric_category_id", i, errors);
            validateAtomicDatasetReference(item, datasetIndex, i, errors);
        }
        return errors.isEmpty() ? ResourceValidationResult.passed() : ResourceValidationResult.failed(errors);
    }

    /**
     * Results with targetFound false get one TARGET_NOT_FOUND issue and are left out of every
     * later check, but their positions still count, so each issue's item index matches the results
     * list.
     */
    public ResourceValidationResult validateBatchUpdate(TenantConfig tenant,
                                                        String authTypeOverride,
                                                        String authValueOverride,
                                                        List<MetricBuildService.MetricUpdateBuildResult> results) {
        List<ResourceValidationIssue> errors = new ArrayList<>();
        List<IndexedItem> mappedItems = new ArrayList<>();
        for (int i = 0; i < results.size(); i++) {
            MetricBuildService.MetricUpdateBuildResult result = results.get(i);
            if (!result.targetFound()) {
                errors.add(issue(CODE_TARGET_NOT_FOUND,
                        "metric_name not found: " + result.metricName(), "metric_name", i));
                continue;
            }
            // Duplicate checks see only the mapped bodies of found targets, each keeping its
            // original index i.
            mappedItems.add(new IndexedItem(i, result.mappedBody()));
        }
        collectRequestDuplicates(mappedItems, "metricName", "metric_name",
                CODE_REQUEST_DUPLICATE_NAME, errors);
        collectRequestDuplicates(mappedItems, "metricDisplayName", "metric_display_name",
                CODE_REQUEST_DUPLICATE_DISPLAY_NAME, errors);

        MetricCacheService.MetricDimensionExactIndex index = loadFreshMetricIndex(tenant);
        DatasetCacheService.DatasetExactIndex datasetIndex = loadFreshDatasetIndex(tenant);
        Set<String> categoryIds = loadCategoryIds(tenant, authTypeOverride, authValueOverride,
                METRIC_CATEGORY_TYPE);
        for (int i = 0; i < results.size(); i++) {
            MetricBuildService.MetricUpdateBuildResult result = results.get(i);
            // Already reported in the first loop; skipping here avoids a second issue for the same
            // item.
            if (!result.targetFound()) {
                continue;
            }
            ObjectNode item = result.mappedBody();
            String name = canonical(item.path("metricName").asText(null));
            // The target must also be in the index loaded here; a metric found by the build step
            // but absent from this index is reported as TARGET_NOT_FOUND.
            MetricCacheService.MetricExactEntry current = index.metricsByName().get(name);
            if (current == null) {
                errors.add(issue(CODE_TARGET_NOT_FOUND,
                        "metric_name not found: " + name, "metric_name", i));
                continue;
            }

            String displayName = canonical(item.path("metricDisplayName").asText(null));
            // An unchanged display name is never a conflict. A changed one conflicts unless nobody
            // owns it or the only owner is this metric; e.g. owners {"gmv"} for item "gmv" passes,
            // owners {"gmv","sales"} fails.
            if (displayName != null && !displayName.equals(current.displayName())) {
                Set<String> owners = index.metricDisplayNames().getOrDefault(displayName, Set.of());
                if (!owners.isEmpty() && !(owners.size() == 1 && owners.contains(name))) {
                    errors.add(issue(CODE_DISPLAY_NAME_CONFLICT,
                            "metric_display_name already exists: " + displayName, "metric_display_name", i));
                }
            }
            validateCategoryReference(item, categoryIds, "metricCategoryId", "metric_category_id", i, errors);
            validateAtomicDatasetReference(item, datasetIndex, i, errors);
        }
        return errors.isEmpty() ? ResourceValidationResult.passed() : ResourceValidationResult.failed(errors);
    }

    /**
     * Delete only needs names unique in the request and present in the index; there is no category
     * or dataset lookup.
     */
    public ResourceValidationResult validateBatchDelete(TenantConfig tenant, List<ObjectNode> items) {
        List<ResourceValidationIssue> errors = new ArrayList<>();
        collectRequestDuplicates(indexedItems(items), "metricName", "metric_name",
                CODE_REQUEST_DUPLICATE_NAME, errors);

        MetricCacheService.MetricDimensionExactIndex index = loadFreshMetricIndex(tenant);
        for (int i = 0; i < items.size(); i++) {
            String name = canonical(items.get(i).path("metricName").asText(null));
            // A missing or blank name is not reported.
            if (name != null && !index.metricsByName().containsKey(name)) {
                errors.add(issue(CODE_TARGET_NOT_FOUND,
                        "metric_name not found: " + name, "metric_name", i));
            }
        }
        return errors.isEmpty() ? ResourceValidationResult.passed() : ResourceValidationResult.failed(errors);
    }

    /**
     * A refresh time of zero or less, or one more than VALIDATE_FRESHNESS in the past, triggers a
     * sync before the index is built.
     */
    private MetricCacheService.MetricDimensionExactIndex loadFreshMetricIndex(TenantConfig tenant) {
        long lastRefreshTime = metricCacheService.getLastRefreshTime(tenant.getId());
        if (lastRefreshTime <= 0 || Instant.ofEpochMilli(lastRefreshTime).plus(VALIDATE_FRESHNESS).isBefore(Instant.now())) {
            MetricCacheService.SyncResult result = metricCacheService.syncTenant(tenant.getId());
            // A failed sync throws rather than letting validation run on stale data, so the batch
            // fails as an internal error.
            if (!result.success()) {
                throw new GatewayInternalException("metric validate refresh failed for tenant " + tenant.getId());
            }
        }
        // Built after any sync, so the index reflects the refreshed cache.
        return metricCacheService.buildExactIndex(tenant.getId());
    }

    private DatasetCacheService.DatasetExactIndex loadFreshDatasetIndex(TenantConfig tenant) {
        return datasetCacheService.loadExactIndexFromList(tenant);
    }

    /**
     * The caller's auth override values are passed with the request, and the returned category
     * tree is flattened into a set of ids.
     */
    private Set<String> loadCategoryIds(TenantConfig tenant,
                                        String authTypeOverride,
                                        String authValueOverride,
                                        String categoryType) {
        JsonNode upstream = canResourceClient.getAnymetrics(tenant, "/category/list",
                Map.of("categoryType", categoryType), authTypeOverride, authValueOverride);
        JsonNode data = requireSuccessData(upstream);
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        // When data is absent the set stays empty, and every non-default category id is then
        // reported as not found.
        collectCategoryIds(data, ids);
        return ids;
    }

    /**
     * Arrays are walked element by element and objects through "id" and nested "children", so ids
     * at any depth are collected; other node types and blank ids are ignored. Example:
     * [{id:"1",children:[{id:"2"}]}] gives {"1","2"}.
     */
    private void collectCategoryIds(JsonNode node, Set<String> sink) {
        if (node == null || node.isNull()) {
            return;
        }
        if (node.isArray()) {
            for (JsonNode child : node) {
                collectCategoryIds(child, sink);
            }
            return;
        }
        if (!node.isObject()) {
            return;
        }
        String id = canonical(node.path("id").asText(null));
        if (id != null) {
            sink.add(id);
        }
        collectCategoryIds(node.get("children"), sink);
    }

    private void validateCategoryReference(ObjectNode item,
                                           Set<String> categoryIds,
                                           String mappedField,
                                           String publicField,
                                           int itemIndex,
                                           List<ResourceValidationIssue> errors) {
        String categoryId = canonical(item.path(mappedField).asText(null));
        // An absent, blank or default category id is accepted without lookup.
        if (categoryId == null || DEFAULT_CATEGORY_ID.equals(categoryId)) {
            return;
        }
        if (!categoryIds.contains(categoryId)) {
            errors.add(issue(CODE_REFERENCE_NOT_FOUND,
                    publicField + " not found: " + categoryId, publicField, itemIndex));
        }
    }

    /**
     * Only items of type ATOMIC are checked; the name at caliber.datasetName must be a key of the
     * dataset index, and a blank name passes.
     */
    private void validateAtomicDatasetReference(ObjectNode item,
                                                DatasetCacheService.DatasetExactIndex datasetIndex,
                                                int itemIndex,
                                                List<ResourceValidationIssue> errors) {
        if (!"ATOMIC".equals(canonical(item.path("type").asText(null)))) {
            return;
        }
        String datasetName = canonical(item.path("caliber").path("datasetName").asText(null));
        if (datasetName == null) {
            return;
        }
        if (!datasetIndex.byName().containsKey(datasetName)) {
            errors.add(issue(CODE_REFERENCE_NOT_FOUND, "caliber.dataset_name not found: " + datasetName,
                    "caliber.dataset_name", itemIndex));
        }
    }

    /**
     * Items are grouped by the canonical value of mappedField in first-seen order, and every item
     * of a group of two or more is reported. Example: names a, b, a at indexes 0, 1, 2 give two
     * issues, for 0 and 2; b gets none. Blank values never count.
     */
    private void collectRequestDuplicates(List<IndexedItem> items,
                                          String mappedField,
                                          String publicField,
                                          String code,
                                          List<ResourceValidationIssue> errors) {
        Map<String, List<Integer>> indexesByValue = new LinkedHashMap<>();
        for (IndexedItem item : items) {
            String value = canonical(item.body().path(mappedField).asText(null));
            if (value == null) {
                continue;
            }
            indexesByValue.computeIfAbsent(value, ignored -> new ArrayList<>()).add(item.index());
        }
        for (Map.Entry<String, List<Integer>> entry : indexesByValue.entrySet()) {
            if (entry.getValue().size() < 2) {
                continue;
            }
            for (Integer index : entry.getValue()) {
                errors.add(issue(code,
                        publicField + " duplicated in request: " + entry.getKey(), publicField, index));
            }
        }
    }

    /**
     * Pairs each body with its position so create and delete share the duplicate check with
     * update.
     */
    private List<IndexedItem> indexedItems(List<ObjectNode> items) {
        List<IndexedItem> indexed = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexed.add(new IndexedItem(i, items.get(i)));
        }
        return indexed;
    }

    /**
     * A null response, or a success flag that is not true (a missing flag counts as false), throws
     * UpstreamBusinessException; otherwise "data" is returned, or null when absent.
     */
    private JsonNode requireSuccessData(JsonNode upstream) {
        if (upstream == null || upstream.isNull()) {
            throw new UpstreamBusinessException(UpstreamBusinessException.Source.ANYMETRICS, "empty response from AnyMetrics");
        }
        if (!upstream.path("success").asBoolean(false)) {
            throw new UpstreamBusinessException(UpstreamBusinessException.Source.ANYMETRICS,
                    CanErrorMessageExtractor.extractAnymetricsErrorMessage(upstream));
        }
        return upstream.has("data") ? upstream.get("data") : null;
    }

    private ResourceValidationIssue issue(String code, String message, String field, int itemIndex) {
        return new ResourceValidationIssue(code, message, field, itemIndex);
    }

    /**
     * Trims and maps blank to null, so whitespace-only values count as missing in every check
     * here; e.g. "  x " becomes "x".
     */
    private String canonical(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * A body paired with its position in the caller's list.
     */
    private record IndexedItem(int index, ObjectNode body) {
    }
}
