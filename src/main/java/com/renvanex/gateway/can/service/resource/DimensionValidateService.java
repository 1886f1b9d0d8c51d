/*
 * Validates batches of dimension create, update and delete requests and collects every problem as
 * an issue tagged with the item's position, without stopping at the first one. Each batch method
 * first looks for values repeated within the request. It then checks each item against three
 * sources: a metric-cache index that is re-synced when older than five minutes, a dataset index
 * from the dataset cache, and category ids fetched through the resource client. Delete uses only
 * the metric index. Field values are trimmed and blank ones count as absent, and a batch passes
 * only when no issue was added.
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
public class DimensionValidateService {

  /**
   * Oldest age the metric cache may have before validation forces a tenant sync. A refresh six
   * minutes ago triggers a sync; one four minutes ago does not.
   */
  private static final Duration VALIDATE_FRESHNESS = Duration.ofMinutes(5);
  private static final String DIMENSION_CATEGORY_TYPE = "CATEGORY_DIMENSION";
  /**
   * Category id meaning no category; items carrying it skip the category existence check.
   */
  private static final String DEFAULT_CATEGORY_ID = "-1";

  /**
   * The REQUEST_ codes flag values repeated inside one batch; the others compare items against
   * existing upstream state.
   */
  private static final String CODE_REQUEST_DUPLICATE_NAME = "REQUEST_DUPLICATE_NAME";
  private static final String CODE_REQUEST_DUPLICATE_DISPLAY_NAME = "REQUEST_DUPLICATE_DISPLAY_NAME";
  private static final String CODE_NAME_CONFLICT = "NAME_CONFLICT";
  private static final String CODE_DISPLAY_NAME_CONFLICT = "DISPLAY_NAME_CONFLICT";
  private static final String CODE_TARGET_NOT_FOUND = "TARGET_NOT_FOUND";
  private static final String CODE_REFERENCE_NOT_FOUND = "REFERENCE_NOT_FOUND";

  private final MetricCacheService metricCacheService;
  private final DatasetCacheService datasetCacheService;
  private final CanResourceClient canResourceClient;

  public DimensionValidateService(
      MetricCacheService metricCacheService,
      DatasetCacheService datasetCacheService,
      CanResourceClient canResourceClient) {
    this.metricCacheService = metricCacheService;
    this.datasetCacheService = datasetCacheService;
    this.canResourceClient = canResourceClient;
  }

  /**
   * The duplicate checks run on the raw items. After that, each item's name must not exist yet and
   * its display name must not belong to any dimension. The indexes and category ids are loaded
   * once per batch even when duplicates were already found, so one item can yield several issues.
   */
  public ResourceValidationResult validateBatchCreate(
      TenantConfig tenant,
      String authTypeOverride,
      String authValueOverride,
      List<ObjectNode> items) {
    List<ResourceValidationIssue> errors = new ArrayList<>();
    // Each call wraps the list with positions that follow request order, so issue indexes point at
    // the submitted item.
    collectRequestDuplicates(indexedItems(items), "dimName", "dimension_name", CODE_REQUEST_DUPLICATE_NAME, errors);
    collectRequestDuplicates(indexedItems(items), "dimDisplayName", "dimension_display_name", CODE_REQUEST_DUPLICATE_DISPLAY_NAME, errors);

    MetricCacheService.MetricDimensionExactIndex index = loadFreshMetricIndex(tenant);
    DatasetCacheService.DatasetExactIndex datasetIndex = loadFreshDatasetIndex(tenant);
    Set<String> categoryIds = loadCategoryIds(tenant, authTypeOverride, authValueOverride);

    for (int i = 0; i < items.size(); i++) {
      ObjectNode item = items.get(i);
      String name = canonical(item.path("dimName").asText(null));
      String displayName = canonical(item.path("dimDisplayName").asText(null));

      if (name != null && index.dimensionsByName().containsKey(name)) {
        errors.add(issue(CODE_NAME_CONFLICT, "dimension_name already exists: " + name, "dimension_name", i));
      }
      // A display name counts as taken when its owner set is non-empty; a missing key defaults to
      // an empty set and passes.
      if (displayName != null && !index.dimensionDisplayNames().getOrDefault(displayName, Set.of()).isEmpty()) {
        errors.add(issue(CODE_DISPLAY_NAME_CONFLICT, "dimension_display_name already exists: " + displayName, "dimension_display_name", i));
      }

      validateDatasetReference(item, datasetIndex, i, errors);
      validateCategoryReference(item, categoryIds, i, errors);
    }

    return errors.isEmpty() ? ResourceValidationResult.passed() : ResourceValidationResult.failed(errors);
  }

  /**
   * Items whose build step found no target are reported at once. They are left out of the
   * duplicate checks and the second loop, but the rest keep their original index, so issues still
   * line up with the request.
   */
  public ResourceValidationResult validateBatchUpdate(
      TenantConfig tenant,
      String authTypeOverride,
      String authValueOverride,
      List<DimensionBuildService.DimensionUpdateBuildResult> results) {
    List<ResourceValidationIssue> errors = new ArrayList<>();
    List<IndexedItem> mappedItems = new ArrayList<>();
    for (int i = 0; i < results.size(); i++) {
      DimensionBuildService.DimensionUpdateBuildResult result = results.get(i);
      if (!result.targetFound()) {
        errors.add(issue(CODE_TARGET_NOT_FOUND, "dimension_name not found: " + result.dimensionName(), "dimension_name", i));
        continue;
      }
      mappedItems.add(new IndexedItem(i, result.mappedBody()));
    }

    collectRequestDuplicates(mappedItems, "dimName", "dimension_name", CODE_REQUEST_DUPLICATE_NAME, errors);
    collectRequestDuplicates(mappedItems, "dimDisplayName", "dimension_display_name", CODE_REQUEST_DUPLICATE_DISPLAY_NAME, errors);

    MetricCacheService.MetricDimensionExactIndex index = loadFreshMetricIndex(tenant);
    DatasetCacheService.DatasetExactIndex datasetIndex = loadFreshDatasetIndex(tenant);
    Set<String> categoryIds = loadCategoryIds(tenant, authTypeOverride, authValueOverride);

    for (int i = 0; i < results.size(); i++) {
      DimensionBuildService.DimensionUpdateBuildResult result = results.get(i);
      if (!result.targetFound()) {
        continue;
      }

      ObjectNode item = result.mappedBody();
      String name = canonical(item.path("dimName").asText(null));
      // If the fresh index has no entry for the name, the item is reported as not found, even
      // though the build step found its target. Its remaining checks are then skipped.
      MetricCacheService.DimensionExactEntry current = index.dimensionsByName().get(name);
      if (current == null) {
        errors.add(issue(CODE_TARGET_NOT_FOUND, "dimension_name not found: " + name, "dimension_name", i));
        continue;
      }

      String displayName = canonical(item.path("dimDisplayName").asText(null));
      // Keeping the current display name, or omitting it, is never a conflict. A changed one
      // conflicts unless its only owner is this same dimension; for item a, owners {a} pass and
      // owners {a, b} fail.
      if (displayName != null && !displayName.equals(current.displayName())) {
        Set<String> owners = index.dimensionDisplayNames().getOrDefault(displayName, Set.of());
        if (!owners.isEmpty() && !(owners.size() == 1 && owners.contains(name))) {
          errors.add(issue(CODE_DISPLAY_NAME_CONFLICT, "dimension_display_name already exists: " + displayName, "dimension_display_name", i));
        }
      }

      validateDatasetReference(item, datasetIndex, i, errors);
      validateCategoryReference(item, categoryIds, i, errors);
    }

    return errors.isEmpty() ? ResourceValidationResult.passed() : ResourceValidationResult.failed(errors);
  }

  /**
   * Only name duplicates and existence are checked. A blank name produces no issue here.
   */
  public ResourceValidationResult validateBatchDelete(
      TenantConfig tenant,
      List<ObjectNode> items) {
    List<ResourceValidationIssue> errors = new ArrayList<>();
    collectRequestDuplicates(indexedItems(items), "dimName", "dimension_name", CODE_REQUEST_DUPLICATE_NAME, errors);

    MetricCacheService.MetricDimensionExactIndex index = loadFreshMetricIndex(tenant);
    for (int i = 0; i < items.size(); i++) {
      String name = canonical(items.get(i).path("dimName").asText(null));
      if (name != null && !index.dimensionsByName().containsKey(name)) {
        errors.add(issue(CODE_TARGET_NOT_FOUND, "dimension_name not found: " + name, "dimension_name", i));
      }
    }

    return errors.isEmpty() ? ResourceValidationResult.passed() : ResourceValidationResult.failed(errors);
  }

  /**
   * Syncs when no refresh time is recorded (zero or negative) or the last refresh is older than
   * VALIDATE_FRESHNESS. A failed sync aborts the whole validation with an internal exception. The
   * index is built afterwards either way, so a recent cache is used without syncing.
   */
  private MetricCacheService.MetricDimensionExactIndex loadFreshMetricIndex(TenantConfig tenant) {
    long lastRefreshTime = metricCacheService.getLastRefreshTime(tenant.getId());
    if (lastRefreshTime <= 0L || Instant.ofEpochMilli(lastRefreshTime).plus(VALIDATE_FRESHNESS).isBefore(Instant.now())) {
      MetricCacheService.SyncResult result = metricCacheService.syncTenant(tenant.getId());
      if (!result.success()) {
        throw new GatewayInternalException("dimension validate refresh failed for tenant " + tenant.getId());
      }
    }
    return metricCacheService.buildExactIndex(tenant.getId());
  }

  /**
   * Loaded on every call, with no freshness check of its own in this class.
   */
  private DatasetCacheService.DatasetExactIndex loadFreshDatasetIndex(TenantConfig tenant) {
    return datasetCacheService.loadExactIndexFromList(tenant);
  }

  /**
   * Requests categories of the dimension type using the caller's auth overrides. The LinkedHashSet
   * keeps upstream order and drops repeated ids.
   */
  private Set<String> loadCategoryIds(
      TenantConfig tenant,
      String authTypeOverride,
      String authValueOverride) {
    JsonNode upstream = canResourceClient.getAnymetrics(tenant, "/category/list",
        Map.of("categoryType", DIMENSION_CATEGORY_TYPE), authTypeOverride, authValueOverride);
    JsonNode data = requireSuccessData(upstream);
    LinkedHashSet<String> ids = new LinkedHashSet<>();
    collectCategoryIds(data, ids);
    return ids;
  }

  /**
   * Walks the category tree depth-first. Arrays recurse into each element, objects add their
   * trimmed id and recurse into children, and nulls and other node kinds are ignored. For example,
   * [{id:"1",children:[{id:"2"}]}] yields {"1","2"}.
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

  private void validateDatasetReference(
      ObjectNode item,
      DatasetCacheService.DatasetExactIndex datasetIndex,
      int itemIndex,
      List<ResourceValidationIssue> errors) {
    // An absent or blank dataset name is not checked. Only a present name that has no exact key in
    // the index is reported.
    String datasetName = canonical(item.path("datasetName").asText(null));
    if (datasetName == null) {
      return;
    }
    if (!datasetIndex.byName().containsKey(datasetName)) {
      errors.add(issue(CODE_REFERENCE_NOT_FOUND, "dataset_name not found: " + datasetName, "dataset_name", itemIndex));
    }
  }

  private void validateCategoryReference(
      ObjectNode item,
      Set<String> categoryIds,
      int itemIndex,
      List<ResourceValidationIssue> errors) {
    // Blank ids and the default id pass. Any other id must appear somewhere in the fetched tree,
    // at any depth.
    String categoryId = canonical(item.path("dimCategoryId").asText(null));
    if (categoryId == null || DEFAULT_CATEGORY_ID.equals(categoryId)) {
      return;
    }
    if (!categoryIds.contains(categoryId)) {
      errors.add(issue(CODE_REFERENCE_NOT_FOUND, "dimension_category_id not found: " + categoryId, "dimension_category_id", itemIndex));
    }
  }

  /**
   * Groups item positions by the trimmed value of mappedField, in first-seen order. It then emits
   * one issue for every member of each group with two or more members, so a value used three times
   * yields three issues. Blank values are never counted as duplicates, and publicField is the name
   * used in messages.
   */
  private void collectRequestDuplicates(
      List<IndexedItem> items,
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
        errors.add(issue(code, publicField + " duplicated in request: " + entry.getKey(), publicField, index));
      }
    }
  }

  private List<IndexedItem> indexedItems(List<ObjectNode> items) {
    List<IndexedItem> indexed = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      indexed.add(new IndexedItem(i, items.get(i)));
    }
    return indexed;
  }

  /**
   * A null or JSON-null response, or one whose success flag is not true, raises an upstream
   * business exception; the error message comes from the extractor. Returns null when data is
   * absent, which collectCategoryIds treats as no categories.
   */
  private JsonNode requireSuccessData(JsonNode upstream) {
    if (upstream == null || upstream.isNull()) {
      throw new UpstreamBusinessException(UpstreamBusinessException.Source.ANYMETRICS,
          "empty response from AnyMetrics");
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
   * Maps null, empty and whitespace-only input to null so blanks count as absent; "  x " becomes
   * "x".
   */
  private String canonical(String value) {
    if (value == null) {
      return null;
    }
    String trimmed = value.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }

  /**
   * Pairs a body with its position in the original request, so filtered lists still report correct
   * indexes.
   */
  private record IndexedItem(int index, ObjectNode body) {}
}
