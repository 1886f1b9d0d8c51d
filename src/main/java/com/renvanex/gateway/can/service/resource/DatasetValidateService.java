/*
 * Validates batches of dataset create, update and delete requests and gathers every problem found
 * as an issue tagged with the item's position in the batch, instead of stopping at the first one.
 * Each batch method first looks for duplicates inside the request itself. It then loads one
 * exact-match index of existing datasets from DatasetCacheService. For create and update it also
 * loads the tenant's dataset category ids from the upstream category list through
 * CanResourceClient. Names, display names and category ids are compared after trimming, and blank
 * values count as absent. The result passes only when no issue was recorded.
 */
package com.renvanex.gateway.can.service.resource;

import com.renvanex.gateway.can.client.CanErrorMessageExtractor;
import com.renvanex.gateway.can.client.CanResourceClient;
import com.renvanex.gateway.can.service.DatasetCacheService;
import com.renvanex.gateway.shared.exception.UpstreamBusinessException;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class DatasetValidateService {

    private static final String DATASET_CATEGORY_TYPE = "CATEGORY_DATASET";
    /**
     * validateCategoryReference skips this id without a lookup, so it never has to appear in the
     * upstream category list.
     */
    private static final String DEFAULT_CATEGORY_ID = "-1";
    private static final String CODE_REQUEST_DUPLICATE_NAME = "REQUEST_DUPLICATE_NAME";
    private static final String CODE_REQUEST_DUPLICATE_DISPLAY_NAME = "REQUEST_DUPLICATE_DISPLAY_NAME";
    private static final String CODE_NAME_CONFLICT = "NAME_CONFLICT";
    private static final String CODE_DISPLAY_NAME_CONFLICT = "DISPLAY_NAME_CONFLICT";
    private static final String CODE_TARGET_NOT_FOUND = "TARGET_NOT_FOUND";
    private static final String CODE_REFERENCE_NOT_FOUND = "REFERENCE_NOT_FOUND";

    private final DatasetCacheService datasetCacheService;
    private final CanResourceClient canResourceClient;

    public DatasetValidateService(
            DatasetCacheService datasetCacheService,
            CanResourceClient canResourceClient
    ) {
        this.datasetCacheService = datasetCacheService;
        this.canResourceClient = canResourceClient;
    }

    /**
     * An item can collect several issues. For example, two items both named "a", where "a" already
     * exists, give REQUEST_DUPLICATE_NAME at indexes 0 and 1 plus NAME_CONFLICT at both. An
     * upstream failure while loading categories throws out of this method instead of becoming an
     * issue.
     */
    public ResourceValidationResult validateBatchCreate(
            TenantConfig tenant,
            String authTypeOverride,
            String authValueOverride,
            List<ObjectNode> items
    ) {
        List<ResourceValidationIssue> errors = new ArrayList<>();
        collectRequestDuplicates(items, "name", "dataset_name", CODE_REQUEST_DUPLICATE_NAME, errors);
        collectRequestDuplicates(items, "displayName", "dataset_display_name", CODE_REQUEST_DUPLICATE_DISPLAY_NAME, errors);

        DatasetCacheService.DatasetExactIndex index = loadFreshIndex(tenant);
        Set<String> categoryIds = loadCategoryIds(tenant, authTypeOverride, authValueOverride);
        for (int i = 0; i < items.size(); i++) {
            ObjectNode item = items.get(i);
            String name = canonical(item.path("name").asText(null));
            String displayName = canonical(item.path("displayName").asText(null));

            if (name != null && index.byName().containsKey(name)) {
                errors.add(issue(CODE_NAME_CONFLICT, "dataset_name already exists: " + name, "dataset_name", i));
            }
            // A display name counts as taken only when its owner set is non-empty, so a key mapped
            // to an empty set is not a conflict.
            if (displayName != null && !index.byDisplayName().getOrDefault(displayName, Set.of()).isEmpty()) {
                errors.add(issue(CODE_DISPLAY_NAME_CONFLICT, "dataset_display_name already exists: " + displayName, "dataset_display_name", i));
            }
            validateCategoryReference(item, categoryIds, i, errors);
        }
        return errors.isEmpty() ? ResourceValidationResult.passed() : ResourceValidationResult.failed(errors);
    }

    /**
     * Targets the build step could not find are reported right away and left out of the duplicate,
     * conflict and category checks. Display-name duplicates are compared only among items whose
     * caller supplied a display name.
     */
    public ResourceValidationResult validateBatchUpdate(
            TenantConfig tenant,
            String authTypeOverride,
            String authValueOverride,
            List<DatasetBuildService.DatasetUpdateBuildResult> results
    ) {
        List<ResourceValidationIssue> errors = new ArrayList<>();
        List<IndexedItem> mappedItems = new ArrayList<>();
        List<IndexedItem> requestedDisplayNames = new ArrayList<>();
        for (int i = 0; i < results.size(); i++) {
            DatasetBuildService.DatasetUpdateBuildResult result = results.get(i);
            if (!result.targetFound()) {
                errors.add(issue(CODE_TARGET_NOT_FOUND, "dataset_name not found: " + result.datasetName(), "dataset_name", i));
                continue;
            }
            // The original position is kept so that issues raised after filtering still point at
            // the caller's item.
            mappedItems.add(new IndexedItem(i, result.mappedBody()));
            if (result.displayNameProvided()) {
                requestedDisplayNames.add(new IndexedItem(i, result.mappedBody()));
            }
        }
        collectIndexedRequestDuplicates(mappedItems, "name", "dataset_name", CODE_REQUEST_DUPLICATE_NAME, errors);
        collectIndexedRequestDuplicates(requestedDisplayNames, "displayName", "dataset_display_name", CODE_REQUEST_DUPLICATE_DISPLAY_NAME, errors);

        DatasetCacheService.DatasetExactIndex index = loadFreshIndex(tenant);
        Set<String> categoryIds = loadCategoryIds(tenant, authTypeOverride, authValueOverride);
        for (int i = 0; i < results.size(); i++) {
            DatasetBuildService.DatasetUpdateBuildResult result = results.get(i);
            if (!result.targetFound()) {
                continue;
            }
            ObjectNode item = result.mappedBody();
            String name = canonical(item.path("name").asText(null));
            // The target is looked up again in the freshly loaded index, so a dataset the build
            // step found but that is now missing is still reported as not found.
            DatasetCacheService.DatasetExactEntry current = index.byName().get(name);
            if (current == null) {
                errors.add(issue(CODE_TARGET_NOT_FOUND, "dataset_name not found: " + name, "dataset_name", i));
                continue;
            }

            String displayName = canonical(item.path("displayName").asText(null));
            // A display name equal to the dataset's current one is skipped, because keeping it
            // cannot clash.
            if (result.displayNameProvided() && displayName != null && !displayName.equals(current.displayName())) {
                // Conflict only when the display name is held by some dataset other than the one being updated
                Set<String> owners = index.byDisplayName().getOrDefault(displayName, Set.of());
                // With owners {x} while updating x there is no conflict. With {y}, or with {x, y},
                // another dataset already holds the name, so it conflicts.
                if (!owners.isEmpty() && (owners.size() != 1 || !owners.contains(name))) {
                    errors.add(issue(CODE_DISPLAY_NAME_CONFLICT, "dataset_display_name already exists: " + displayName, "dataset_display_name", i));
                }
            }
            validateCategoryReference(item, categoryIds, i, errors);
        }

        return errors.isEmpty() ? ResourceValidationResult.passed() : ResourceValidationResult.failed(errors);
    }

    /**
     * Pairs an item with its position in the full results list, because the filtered lists no
     * longer line up with those positions.
     */
    private record IndexedItem(int index, ObjectNode item) {
    }

    /**
     * Items with a blank or missing name are skipped without an issue. Request duplicates are
     * still reported, and no category lookup is made.
     */
    public ResourceValidationResult validateBatchDelete(
            TenantConfig tenant,
            List<ObjectNode> items
    ) {
        List<ResourceValidationIssue> errors = new ArrayList<>();
        collectRequestDuplicates(items, "name", "dataset_name", CODE_REQUEST_DUPLICATE_NAME, errors);
        DatasetCacheService.DatasetExactIndex index = loadFreshIndex(tenant);
        for (int i = 0; i < items.size(); i++) {
            String name = canonical(items.get(i).path("name").asText(null));
            if (name == null || index.byName().containsKey(name)) {
                continue;
            }
            errors.add(issue(CODE_TARGET_NOT_FOUND, "dataset_name not found: " + name, "dataset_name", i));
        }
        return errors.isEmpty() ? ResourceValidationResult.passed() : ResourceValidationResult.failed(errors);
    }

    /**
     * Called once per batch, and the result is shared by every item check in that batch.
     */
    private DatasetCacheService.DatasetExactIndex loadFreshIndex(TenantConfig tenant) {
        return datasetCacheService.loadExactIndexFromList(tenant);
    }

    /**
     * Groups item positions by trimmed value in first-seen order, and emits one issue per
     * occurrence for each value seen at least twice. For example, names [" a", "b", "a "] give two
     * issues, at positions 0 and 2. mappedField is the JSON key that is read, and publicField is
     * the name reported in the issue.
     */
    private void collectRequestDuplicates(
            List<ObjectNode> items,
            String mappedField,
            String publicField,
            String code,
            List<ResourceValidationIssue> errors
    ) {
        Map<String, List<Integer>> indexesByValue = new LinkedHashMap<>();
        for (int i = 0; i < items.size(); i++) {
            String value = canonical(items.get(i).path(mappedField).asText(null));
            if (value == null) {
                continue;
            }
            indexesByValue.computeIfAbsent(value, ignored -> new ArrayList<>()).add(i);
        }
        for (Map.Entry<String, List<Integer>> entry : indexesByValue.entrySet()) {
            if (entry.getValue().size() < 2) {
                continue;
            }
            for (Integer index : entry.getValue()) {
                errors.add(issue(code, publicField + " duplicated in request: " + entry.getKey(), publicField, index));
            }
        }
    }

    /**
     * Works like collectRequestDuplicates but reports the stored original positions. If items 0
     * and 2 share a name and item 1 was filtered out, the issues point at 0 and 2.
     */
    private void collectIndexedRequestDuplicates(
            List<IndexedItem> items,
            String mappedField,
            String publicField,
            String code,
            List<ResourceValidationIssue> errors
    ) {
        Map<String, List<Integer>> indexesByValue = new LinkedHashMap<>();
        for (IndexedItem indexedItem : items) {
            String value = canonical(indexedItem.item().path(mappedField).asText(null));
            if (value == null) {
                continue;
            }
            indexesByValue.computeIfAbsent(value, ignored -> new ArrayList<>()).add(indexedItem.index());
        }
        for (Map.Entry<String, List<Integer>> entry : indexesByValue.entrySet()) {
            if (entry.getValue().size() < 2) {
                continue;
            }
            for (Integer index : entry.getValue()) {
                errors.add(issue(code, publicField + " duplicated in request: " + entry.getKey(), publicField, index));
            }
        }
    }

    private void validateCategoryReference(
            ObjectNode item,
            Set<String> categoryIds,
            int itemIndex,
            List<ResourceValidationIssue> errors
    ) {
        // A missing or blank category, and the default id, are both accepted as no reference.
        String categoryId = canonical(item.path("categoryId").asText(null));
        if (categoryId == null || DEFAULT_CATEGORY_ID.equals(categoryId)) {
            return;
        }
        if (!categoryIds.contains(categoryId)) {
            errors.add(issue(CODE_REFERENCE_NOT_FOUND, "category_id not found: " + categoryId, "category_id", itemIndex));
        }
    }

    /**
     * Makes one upstream request per batch and passes the optional auth overrides through
     * unchanged. The returned set is checked with exact string matching after trimming.
     */
    private Set<String> loadCategoryIds(TenantConfig tenant, String authTypeOverride, String authValueOverride) {
        JsonNode upstream = canResourceClient.getAnymetrics(
                tenant,
                "/category/list",
                Map.of("categoryType", DATASET_CATEGORY_TYPE),
                authTypeOverride,
                authValueOverride
        );
        JsonNode data = requireSuccessData(upstream);
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        collectCategoryIds(data, ids);
        return ids;
    }

    /**
     * Walks the response recursively. Arrays descend into each element, objects add their trimmed
     * id and then descend into "children", and any other node is ignored. For example, [{id:1,
     * children:[{id:2}]}] yields {"1", "2"}, since asText turns numeric ids into text.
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

    private JsonNode requireSuccessData(JsonNode upstream) {
        if (upstream == null || upstream.isNull()) {
            throw new UpstreamBusinessException(UpstreamBusinessException.Source.ANYMETRICS, "empty response from AnyMetrics");
        }
        // A missing "success" field counts as false, so only an explicit true passes.
        if (!upstream.path("success").asBoolean(false)) {
            throw new UpstreamBusinessException(UpstreamBusinessException.Source.ANYMETRICS, CanErrorMessageExtractor.extractAnymetricsErrorMessage(upstream));
        }
        // A response without "data" returns null. The collector treats null as no categories, so
        // every non-default category reference then fails.
        return upstream.has("data") ? upstream.get("data") : null;
    }

    private ResourceValidationIssue issue(String code, String message, String field, int itemIndex) {
        return new ResourceValidationIssue(code, message, field, itemIndex);
    }

    /**
     * Trims the value and maps empty results to null. For example, "  x " becomes "x" and "   "
     * becomes null, so callers test only for null.
     */
    private String canonical(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
