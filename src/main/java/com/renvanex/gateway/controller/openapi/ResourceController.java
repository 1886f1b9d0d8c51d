/*
 * Handles POSTs that create, update or delete five kinds of resources for a tenant. A per-type
 * helper runs that type's build service on each item, queues one Write per built body and returns
 * the matching validate service's verdict on the whole batch. Only when that verdict is not
 * "failed" does send post the queued writes concurrently through CanResourceClient, with sendOne
 * turning any non-success reply into UpstreamBusinessException. The writes list is the only state
 * passed from the helpers to send, and its order fixes the order of the returned data. A tenant
 * cache refresh follows every send attempt, whether it succeeded or threw.
 */
package com.renvanex.gateway.controller.openapi;

import com.renvanex.gateway.can.client.CanErrorMessageExtractor;
import com.renvanex.gateway.can.client.CanResourceClient;
import com.renvanex.gateway.can.service.ResourceWriteRefreshScheduler;
import com.renvanex.gateway.can.service.resource.CategoryBuildService;
import com.renvanex.gateway.can.service.resource.CategoryValidateService;
import com.renvanex.gateway.can.service.resource.DatasetBuildService;
import com.renvanex.gateway.can.service.resource.DatasetValidateService;
import com.renvanex.gateway.can.service.resource.DimensionBuildService;
import com.renvanex.gateway.can.service.resource.DimensionValidateService;
import com.renvanex.gateway.can.service.resource.MetricBuildService;
import com.renvanex.gateway.can.service.resource.MetricValidateService;
import com.renvanex.gateway.can.service.resource.RelationBuildService;
import com.renvanex.gateway.can.service.resource.RelationValidateService;
import com.renvanex.gateway.can.service.resource.ResourceValidationResult;
import com.renvanex.gateway.config.GatewayProperties;
import com.renvanex.gateway.shared.exception.GatewayInternalException;
import com.renvanex.gateway.shared.exception.GatewayNotFoundException;
import com.renvanex.gateway.shared.exception.GatewayValidationException;
import com.renvanex.gateway.shared.exception.UpstreamBusinessException;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.renvanex.gateway.tenant.service.TenantService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 资源写入接口：/api/resource/{type}/{action}。
 * 先逐项构建上游请求体并整体校验，校验通过后并发写入 anymetrics，最后异步刷新租户缓存。
 * metric/dimension/dataset 的请求体是非空数组，category/relation 是单个对象。
 */
@RestController
public class ResourceController {

    /**
     * Any path outside these two sets is rejected with 404 before tenant lookup or any body
     * handling.
     */
    private static final Set<String> TYPES = Set.of("metric", "dimension", "dataset", "category", "relation");
    private static final Set<String> ACTIONS = Set.of("create", "update", "delete");

    private final TenantService tenantService;
    private final CanResourceClient canResourceClient;
    /**
     * Receives the tenant id after each send attempt, including ones that threw.
     */
    private final ResourceWriteRefreshScheduler refreshScheduler;
    /**
     * Read only for the batch write concurrency used in send.
     */
    private final GatewayProperties gatewayProperties;
    /**
     * Each type has a build service, whose output becomes the upstream body, and a validate
     * service that judges the built batch; the helpers below use them in pairs.
     */
    private final MetricBuildService metricBuildService;
    private final MetricValidateService metricValidateService;
    private final DimensionBuildService dimensionBuildService;
    private final DimensionValidateService dimensionValidateService;
    private final DatasetBuildService datasetBuildService;
    private final DatasetValidateService datasetValidateService;
    private final CategoryBuildService categoryBuildService;
    private final CategoryValidateService categoryValidateService;
    private final RelationBuildService relationBuildService;
    private final RelationValidateService relationValidateService;

    public ResourceController(TenantService tenantService,
                              CanResourceClient canResourceClient,
                              ResourceWriteRefreshScheduler refreshScheduler,
                              GatewayProperties gatewayProperties,
                              MetricBuildService metricBuildService,
                              MetricValidateService metricValidateService,
                              DimensionBuildService dimensionBuildService,
                              DimensionValidateService dimensionValidateService,
                              DatasetBuildService datasetBuildService,
                              DatasetValidateService datasetValidateService,
                              CategoryBuildService categoryBuildService,
                              CategoryValidateService categoryValidateService,
                              RelationBuildService relationBuildService,
                              RelationValidateService relationValidateService) {
        this.tenantService = tenantService;
        this.canResourceClient = canResourceClient;
        this.refreshScheduler = refreshScheduler;
        this.gatewayProperties = gatewayProperties;
        this.metricBuildService = metricBuildService;
        this.metricValidateService = metricValidateService;
        this.dimensionBuildService = dimensionBuildService;
        this.dimensionValidateService = dimensionValidateService;
        this.datasetBuildService = datasetBuildService;
        this.datasetValidateService = datasetValidateService;
        this.categoryBuildService = categoryBuildService;
        this.categoryValidateService = categoryValidateService;
        this.relationBuildService = relationBuildService;
        this.relationValidateService = relationValidateService;
    }

    /**
     * 校验失败返回 400 与校验结果本身；上游写入失败时抛出下标最小的那一项的错误。
     * 无论写入是否失败，只要发出过写请求就安排一次缓存刷新。
     */
    @PostMapping(value = "/api/resource/{type}/{action}", produces = "application/json")
    public ResponseEntity<?> write(@PathVariable String type,
                                   @PathVariable String action,
                                   @RequestBody JsonNode body,
                                   HttpServletRequest request) {
        // Checked first, so an unknown endpoint never touches tenant config or the body.
        if (!TYPES.contains(type) || !ACTIONS.contains(action)) {
            throw new GatewayNotFoundException("unknown resource endpoint: " + type + "/" + action);
        }
        // Same auth sources as the other open-API controllers.
        String tenantId = MetricOpenApiSupport.getTenantId(request);
        String authType = MetricOpenApiSupport.getAuthTypeOverride(request);
        String authValue = MetricOpenApiSupport.getAuthValueOverride(request);
        // Resolved once and passed to every build, validate and upstream call of this request.
        TenantConfig tenant = MetricOpenApiSupport.getTenantConfig(tenantService, tenantId);

        // Writes are collected while building and sent only after validation has passed.
        List<Write> writes = new ArrayList<>();
        // default can only be relation because type was already checked against TYPES; the three
        // array types go through requireItems while category and relation get the raw body.
        ResourceValidationResult validation = switch (type) {
            case "metric" -> metric(tenant, authType, authValue, action, requireItems(body), writes);
            case "dimension" -> dimension(tenant, authType, authValue, action, requireItems(body), writes);
            case "dataset" -> dataset(tenant, tenantId, authType, authValue, action, requireItems(body), writes);
            case "category" -> category(tenant, authType, authValue, action, body, writes);
            default -> relation(tenant, action, body, writes);
        };
        // Returning here skips send and the finally below, so a failed validation makes no
        // upstream call and schedules no refresh; the queued writes are dropped.
        if ("failed".equals(validation.status())) {
            return ResponseEntity.status(400).body(validation);
        }

        List<JsonNode> data;
        try {
            // The finally schedules the refresh even when send throws; the exception still
            // propagates to the caller.
            data = send(tenant, authType, authValue, writes);
        } finally {
            refreshScheduler.schedule(tenantId);
        }
        // LinkedHashMap keeps the JSON keys in the order status, warnings, data.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", validation.status());
        result.put("warnings", validation.warnings());
        result.put("data", data);
        return ResponseEntity.ok(result);
    }

    /**
     * Items are built in order and any builder error aborts the whole request before validation;
     * writes are queued in item order, so data[i] in the response belongs to items[i].
     */
    private ResourceValidationResult metric(TenantConfig tenant, String authType, String authValue,
                                            String action, ArrayNode items, List<Write> writes) {
        if ("create".equals(action)) {
            List<ObjectNode> built = buildEach(items, metricBuildService::buildCreate);
            built.forEach(b -> writes.add(Write.ofJson("/metrics/create", b)));
            return metricValidateService.validateBatchCreate(tenant, authType, authValue, built);
        }
        if ("update".equals(action)) {
            // Unlike create, the update builder also gets tenant and auth; mappedBody() is what
            // gets sent, while the whole build result goes to validation.
            List<MetricBuildService.MetricUpdateBuildResult> built =
                    buildEach(items, item -> metricBuildService.buildUpdate(tenant, authType, authValue, item));
            built.forEach(r -> writes.add(Write.ofJson("/metrics/update", r.mappedBody())));
            return metricValidateService.validateBatchUpdate(tenant, authType, authValue, built);
        }
        // The JSON delete bodies only feed validation; the form version built from the same items
        // is what is sent, so each item goes through two builders and an error in either is
        // reported with its index.
        List<ObjectNode> built = buildEach(items, metricBuildService::buildDelete);
        // Metric delete is the one write sent as a form.
        buildEach(items, metricBuildService::buildDeleteForm)
                .forEach(f -> writes.add(Write.ofForm("/metrics/delete", f)));
        return metricValidateService.validateBatchDelete(tenant, built);
    }

    /**
     * Same shape as metric, except that delete queues JSON bodies rather than forms.
     */
    private ResourceValidationResult dimension(TenantConfig tenant, String authType, String authValue,
                                               String action, ArrayNode items, List<Write> writes) {
        if ("create".equals(action)) {
            List<ObjectNode> built = buildEach(items, dimensionBuildService::buildCreate);
            built.forEach(b -> writes.add(Write.ofJson("/dimension/create", b)));
            return dimensionValidateService.validateBatchCreate(tenant, authType, authValue, built);
        }
        if ("update".equals(action)) {
            List<DimensionBuildService.DimensionUpdateBuildResult> built =
                    buildEach(items, item -> dimensionBuildService.buildUpdate(tenant, authType, authValue, item));
            built.forEach(r -> writes.add(Write.ofJson("/dimension/update", r.mappedBody())));
            return dimensionValidateService.validateBatchUpdate(tenant, authType, authValue, built);
        }
        List<ObjectNode> built = buildEach(items, dimensionBuildService::buildDelete);
        built.forEach(b -> writes.add(Write.ofJson("/dimension/delete", b)));
        return dimensionValidateService.validateBatchDelete(tenant, built);
    }

    /**
     * Create and update builders also receive tenantId; delete uses only the item.
     */
    private ResourceValidationResult dataset(TenantConfig tenant, String tenantId, String authType, String authValue,
                                             String action, ArrayNode items, List<Write> writes) {
        if ("create".equals(action)) {
            List<ObjectNode> built = buildEach(items, item -> datasetBuildService.buildCreate(tenantId, item));
            built.forEach(b -> writes.add(Write.ofJson("/dataset/create", b)));
            return datasetValidateService.validateBatchCreate(tenant, authType, authValue, built);
        }
        if ("update".equals(action)) {
            List<DatasetBuildService.DatasetUpdateBuildResult> built = buildEach(items,
                    item -> datasetBuildService.buildUpdate(tenant, tenantId, authType, authValue, item));
            built.forEach(r -> writes.add(Write.ofJson("/dataset/update", r.mappedBody())));
            return datasetValidateService.validateBatchUpdate(tenant, authType, authValue, built);
        }
        List<ObjectNode> built = buildEach(items, datasetBuildService::buildDelete);
        built.forEach(b -> writes.add(Write.ofJson("/dataset/delete", b)));
        return datasetValidateService.validateBatchDelete(tenant, built);
    }

    /**
     * The body is a single object, so it is not routed through buildEach and errors carry no
     * items[i] prefix; each action queues exactly one write.
     */
    private ResourceValidationResult category(TenantConfig tenant, String authType, String authValue,
                                              String action, JsonNode body, List<Write> writes) {
        if ("create".equals(action)) {
            ObjectNode mapped = categoryBuildService.buildCreate(body);
            writes.add(Write.ofJson("/category/create", mapped));
            return categoryValidateService.validateCreate(tenant, authType, authValue, mapped);
        }
        if ("update".equals(action)) {
            CategoryBuildService.CategoryUpdateBuildResult built =
                    categoryBuildService.buildUpdate(tenant, authType, authValue, body);
            writes.add(Write.ofJson("/category/update", built.mappedBody()));
            return categoryValidateService.validateUpdate(tenant, authType, authValue, built);
        }
        ObjectNode mapped = categoryBuildService.buildDelete(body);
        writes.add(Write.ofJson("/category/delete", mapped));
        return categoryValidateService.validateDelete(tenant, authType, authValue, mapped);
    }

    /**
     * No auth values reach the relation build or validate calls, and delete validation sees only
     * the mapped body.
     */
    private ResourceValidationResult relation(TenantConfig tenant, String action, JsonNode body, List<Write> writes) {
        if ("create".equals(action)) {
            ObjectNode mapped = relationBuildService.buildCreate(body);
            writes.add(Write.ofJson("/relation/create", mapped));
            return relationValidateService.validateCreate(tenant, mapped);
        }
        if ("update".equals(action)) {
            ObjectNode mapped = relationBuildService.buildUpdate(body);
            writes.add(Write.ofJson("/relation/update", mapped));
            return relationValidateService.validateUpdate(tenant, mapped);
        }
        ObjectNode mapped = relationBuildService.buildDelete(body);
        writes.add(Write.ofJson("/relation/delete", mapped));
        return relationValidateService.validateDelete(mapped);
    }

    /**
     * A body that is not an array, such as an object, or an empty array is rejected here; this
     * also guarantees at least one write for the array types.
     */
    private ArrayNode requireItems(JsonNode body) {
        if (!(body instanceof ArrayNode items) || items.isEmpty()) {
            throw new GatewayValidationException("JSON body must be a non-empty array");
        }
        return items;
    }

    /**
     * A validation error of one item is re-thrown with its position, e.g. "items[2]: unit required".
     */
    private <T> List<T> buildEach(ArrayNode items, Function<JsonNode, T> builder) {
        // The result has the same size and order as items, which keeps writes and response data
        // aligned by index.
        List<T> built = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            try {
                built.add(builder.apply(items.get(i)));
            } catch (GatewayValidationException e) {
                // Only the message is carried over, not the original exception as cause;
                // exceptions of other types pass through unchanged.
                throw new GatewayValidationException("items[" + i + "]: " + e.getMessage());
            }
        }
        return built;
    }

    /**
     * Sends every write, at most batch-write-concurrency at once, and waits for all of them.
     * Returns the upstream "data" node per write in order; if any write failed, throws the failure
     * of the lowest index.
     */
    private List<JsonNode> send(TenantConfig tenant, String authType, String authValue, List<Write> writes) {
        // For example, concurrency 4 with 10 writes gives 4 threads, and 1 write gives 1 thread.
        // writes is never empty here because every helper queues at least one write. A new pool is
        // created per request and shut down in finally.
        int threads = Math.min(gatewayProperties.getResource().getBatchWriteConcurrency(), writes.size());
        ExecutorService executor = Executors.newFixedThreadPool(threads);
        try {
            // All writes are submitted before any result is awaited so they can run in parallel.
            List<Future<JsonNode>> futures = new ArrayList<>();
            for (Write w : writes) {
                futures.add(executor.submit(() -> sendOne(tenant, authType, authValue, w)));
            }
            List<JsonNode> data = new ArrayList<>();
            RuntimeException failure = null;
            // Futures are awaited in submission order, and the loop keeps waiting after a failure,
            // so every write has finished before anything is thrown.
            for (Future<JsonNode> future : futures) {
                try {
                    // Jackson's get returns null when the response has no "data" field, so that
                    // position in the list holds null.
                    data.add(future.get().get("data"));
                } catch (ExecutionException e) {
                    // Only the first failure met in index order is kept and later ones are
                    // dropped; a RuntimeException cause, such as UpstreamBusinessException from
                    // sendOne, is rethrown as is, anything else is wrapped.
                    if (failure == null) {
                        failure = e.getCause() instanceof RuntimeException re
                                ? re : new GatewayInternalException("resource write failed", e.getCause());
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before leaving at once with the remaining
                    // futures not awaited.
                    Thread.currentThread().interrupt();
                    throw new GatewayInternalException("resource write interrupted", e);
                }
            }
            if (failure != null) {
                throw failure;
            }
            return data;
        } finally {
            // shutdown lets already submitted tasks finish but accepts no new ones and does not
            // block this thread.
            executor.shutdown();
        }
    }

    private JsonNode sendOne(TenantConfig tenant, String authType, String authValue, Write w) {
        // ofJson and ofForm each set exactly one of body and form, so a non-null form alone picks
        // the form post.
        JsonNode response = w.form() != null
                ? canResourceClient.postAnymetricsForm(tenant, w.path(), w.form(), authType, authValue)
                : canResourceClient.postAnymetrics(tenant, w.path(), w.body(), authType, authValue);
        // path() yields a missing node rather than null, and asBoolean(false) gives false for it,
        // so a reply without "success" counts as a failure.
        if (response == null || !response.path("success").asBoolean(false)) {
            // asText(null) returns null when traceId is absent, so no suffix is added in that
            // case.
            String traceId = response == null ? null : response.path("traceId").asText(null);
            // A non-blank traceId is appended, for example "<message> traceId=t-1"; the extractor
            // also receives a null response.
            throw new UpstreamBusinessException(UpstreamBusinessException.Source.ANYMETRICS,
                    CanErrorMessageExtractor.extractAnymetricsErrorMessage(response)
                            + (traceId != null && !traceId.isBlank() ? " traceId=" + traceId : ""));
        }
        // The whole response is returned; send takes only its "data" field.
        return response;
    }

    /**
     * One upstream write: a JSON body, or form data when form is non-null.
     */
    private record Write(String path, JsonNode body, MultiValueMap<String, String> form) {

        /**
         * JSON write: form stays null.
         */
        static Write ofJson(String path, JsonNode body) {
            return new Write(path, body, null);
        }

        /**
         * Form write: body stays null.
         */
        static Write ofForm(String path, MultiValueMap<String, String> form) {
            return new Write(path, null, form);
        }
    }
}
