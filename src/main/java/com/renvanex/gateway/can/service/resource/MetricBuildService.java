/*
 * Builds the camelCase bodies sent upstream for metric create, update and delete out of gateway
 * request JSON, and validates each field as it maps it. Create converts the body to a MetricCreate
 * record, checks the name, the type and a caliber whose shape depends on the type, and copies each
 * optional field only when the request supplies it. Update first reads the stored metric through
 * CanResourceClient. It returns a not-found result when the upstream error names a missing or
 * offline metric. Otherwise it lays each request field over the stored value to produce a full
 * body, and it refuses any change of type. Bad caller input throws GatewayValidationException,
 * malformed stored detail throws GatewayInternalException, and any other failed lookup throws
 * UpstreamBusinessException.
 */
package com.renvanex.gateway.can.service.resource;

import com.renvanex.gateway.can.client.CanErrorMessageExtractor;
import com.renvanex.gateway.can.client.CanResourceClient;
import com.renvanex.gateway.controller.dto.CanResourceRequest;
import com.renvanex.gateway.shared.exception.GatewayInternalException;
import com.renvanex.gateway.shared.exception.GatewayValidationException;
import com.renvanex.gateway.shared.exception.UpstreamBusinessException;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;

@Service
public class MetricBuildService extends AbstractResourceBuildService {

    /**
     * Allowed type values on create and update, and also the set that a stored metric's type must
     * belong to; each value picks one caliber validator in mapMetricCreateCaliber.
     */
    private static final Set<String> METRIC_TYPES = Set.of("ATOMIC", "DERIVED", "COMPOSITE");
    /**
     * Category id sent on create only when the request's metricCategoryId is null; update never
     * applies this default.
     */
    private static final String DEFAULT_RESOURCE_CATEGORY_ID = "-1";
    private static final int MAX_METRIC_NAME_LENGTH = 120;
    private static final int MAX_METRIC_BUSINESS_CALIBER_LENGTH = 5000;
    /**
     * Accepts letters, digits, underscore, hyphen and parentheses, 1 to 120 characters; the length
     * limit repeats MAX_METRIC_NAME_LENGTH, which is checked first so that an over-long name gets
     * the length message.
     */
    private static final Pattern METRIC_NAME_PATTERN = Pattern.compile("^[a-z0-9A-Z_(\\-)]{1,120}$");
    /**
     * Lower-case fragments matched by substring against the lower-cased upstream error message, so
     * "metric does not exist" also covers "metric does not exist or offline".
     */
    private static final Set<String> METRIC_DETAIL_MISSING_MESSAGES = Set.of(
            "metric not found",
            "metric does not exist",
            "metric does not exist or offline",
            "metric offline");

    /**
     * Only buildUpdate uses it, to read the stored metric before merging.
     */
    private final CanResourceClient canResourceClient;

    public MetricBuildService(ObjectMapper objectMapper, CanResourceClient canResourceClient) {
        super(objectMapper);
        this.canResourceClient = canResourceClient;
    }

    /**
     * Makes no upstream call; metricName, metricDisplayName, type, caliber and metricCategoryId
     * are always written, and the rest only when given, so the first invalid field in this order
     * decides the error message.
     */
    public ObjectNode buildCreate(JsonNode body) {
        CanResourceRequest.MetricCreate request = objectMapper.convertValue(requireObject(body), CanResourceRequest.MetricCreate.class);
        ObjectNode mapped = objectMapper.createObjectNode();
        mapped.put("metricName", requireMetricName(request.metricName()));
        mapped.put("metricDisplayName", requireText(request.metricDisplayName(), "metric_display_name required"));
        // Type is resolved before the caliber because the caliber rules depend on it.
        String type = requireEnumValue(request.type(), "type", METRIC_TYPES);
        mapped.put("type", type);
        // isPublish is passed as given: null counts as published in the DERIVED check.
        mapped.set("caliber", mapMetricCreateCaliber(type, request.caliber(), request.isPublish()));
        putRequiredTextIfPresent(mapped, "owner", request.owner(), "owner required");
        putRequiredTextIfPresent(mapped, "businessOwner", request.businessOwner(), "business_owner required");
        putMetricBusinessCaliberIfPresent(mapped, request.businessCaliber());
        putRequiredTextIfPresent(mapped, "unit", request.unit(), "unit required");
        mapped.put("metricCategoryId", resolveCreateCategoryId(request.metricCategoryId()));
        putBooleanIfPresent(mapped, "isPublish", request.isPublish());
        putBooleanIfPresent(mapped, "isNewDimensionDefaultEnable", request.isNewDimensionDefaultEnable());
        setArrayIfPresent(mapped, "availableDimensions", request.availableDimensions());
        setArrayIfPresent(mapped, "disableDimensions", request.disableDimensions());
        setObjectIfPresent(mapped, "basicAttributes", request.basicAttributes());
        setObjectIfPresent(mapped, "businessAttributes", request.businessAttributes());
        setObjectIfPresent(mapped, "technicalAttributes", request.technicalAttributes());
        setObjectIfPresent(mapped, "managementAttributes", request.managementAttributes());
        return mapped;
    }

    /**
     * The auth overrides reach only the detail lookup; the result carries a copy of the stored
     * detail beside the merged body.
     */
    public MetricUpdateBuildResult buildUpdate(TenantConfig tenant,
                                               String authTypeOverride,
                                               String authValueOverride,
                                               JsonNode body) {
        CanResourceRequest.MetricUpdate request = objectMapper.convertValue(requireObject(body), CanResourceRequest.MetricUpdate.class);
        String metricName = requireMetricName(request.metricName());
        // The lookup must come before any merge, because every field the request omits falls back
        // to the stored value read here.
        JsonNode response = canResourceClient.getAnymetrics(tenant, "/metrics/detail", Map.of("metricName", metricName),
                authTypeOverride, authValueOverride);
        // This is checked before requireObjectData, which would otherwise turn the same failed
        // response into an UpstreamBusinessException.
        if (isMissingMetricResponse(response)) {
            return MetricUpdateBuildResult.notFound(metricName);
        }
        ObjectNode current = requireObjectData(response, "metric detail response must be an object");
        String currentType = requireCurrentMetricType(current);
        String type = resolveMetricUpdateType(request.type(), currentType);
        ObjectNode mapped = objectMapper.createObjectNode();
        mapped.put("metricName", metricName);
        mergeRequiredTextField(mapped, "metricDisplayName", request.metricDisplayName(), current);
        mergeMetricBusinessCaliber(mapped, request.businessCaliber(), current);
        mergeRequiredTextField(mapped, "owner", request.owner(), current);
        mergeRequiredTextField(mapped, "businessOwner", request.businessOwner(), current);
        mapped.put("type", type);
        // The caliber is replaced as a whole, not merged key by key: a request caliber fully
        // supersedes the stored one.
        mapped.set("caliber", mergeMetricUpdateCaliber(request.caliber(), current, type, request.isPublish()));
        mergeRequiredTextField(mapped, "unit", request.unit(), current);
        // Uses the optional merge, so update applies no "-1" default; if neither the request nor
        // the stored detail has a value, the field is left out.
        mergeOptionalTextField(mapped, "metricCategoryId", request.metricCategoryId(), current);
        mergeBooleanField(mapped, "isPublish", request.isPublish(), current);
        mergeBooleanField(mapped, "isNewDimensionDefaultEnable", request.isNewDimensionDefaultEnable(), current);
        mergeArrayField(mapped, "availableDimensions", request.availableDimensions(), current);
        mergeArrayField(mapped, "disableDimensions", request.disableDimensions(), current);
        mergeObjectField(mapped, "basicAttributes", request.basicAttributes(), current);
        mergeObjectField(mapped, "businessAttributes", request.businessAttributes(), current);
        mergeObjectField(mapped, "technicalAttributes", request.technicalAttributes(), current);
        mergeObjectField(mapped, "managementAttributes", request.managementAttributes(), current);
        return MetricUpdateBuildResult.built(metricName, current, mapped);
    }

    public ObjectNode buildDelete(JsonNode body) {
        // Only metricName is read from the body; the delete record's other properties, if any, are
        // not used.
        CanResourceRequest.MetricDelete request = objectMapper.convertValue(requireObject(body), CanResourceRequest.MetricDelete.class);
        ObjectNode mapped = objectMapper.createObjectNode();
        mapped.put("metricName", requireMetricName(request.metricName()));
        return mapped;
    }

    /**
     * Applies the same name validation as buildDelete but returns a single-value form map instead
     * of JSON.
     */
    public LinkedMultiValueMap<String, String> buildDeleteForm(JsonNode body) {
        String metricName = requireMetricName(objectMapper.convertValue(requireObject(body), CanResourceRequest.MetricDelete.class).metricName());
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("metricName", metricName);
        return form;
    }

    /**
     * targetFound false comes only from notFound, where current and mappedBody are null; built
     * always sets it true.
     */
    public record MetricUpdateBuildResult(String metricName,
                                          ObjectNode current,
                                          ObjectNode mappedBody,
                                          boolean targetFound) {

        static MetricUpdateBuildResult notFound(String metricName) {
            return new MetricUpdateBuildResult(metricName, null, null, false);
        }

        static MetricUpdateBuildResult built(String metricName, ObjectNode current, ObjectNode mappedBody) {
            return new MetricUpdateBuildResult(metricName, current, mappedBody, true);
        }
    }

    /**
     * Only null selects the default; an empty or other non-null value goes to requireText and can
     * fail there.
     */
    private String resolveCreateCategoryId(String categoryId) {
        if (categoryId == null) {
            return DEFAULT_RESOURCE_CATEGORY_ID;
        }
        return requireText(categoryId, "metric_category_id required");
    }

    /**
     * Example: "order_cnt(v2)" passes, "order cnt" fails the pattern because of the space, and a
     * 121-character name fails the length check first.
     */
    private String requireMetricName(String value) {
        String text = requireText(value, "metric_name required");
        if (text.length() > MAX_METRIC_NAME_LENGTH) {
            throw new GatewayValidationException("metric_name must be at most 120 characters");
        }
        if (!METRIC_NAME_PATTERN.matcher(text).matches()) {
            throw new GatewayValidationException("metric_name must match ^[a-z0-9A-Z_(\\-)]{1,120}$");
        }
        return text;
    }

    /**
     * Keeps absent apart from invalid: null skips the field, while a supplied value that
     * requireText rejects throws instead of being dropped.
     */
    private void putRequiredTextIfPresent(ObjectNode target, String fieldName, String value, String message) {
        if (value != null) {
            target.put(fieldName, requireText(value, message));
        }
    }

    /**
     * The 5000-character limit applies to the text returned by requireText, so a 5001-character
     * value throws and nothing is written.
     */
    private void putMetricBusinessCaliberIfPresent(ObjectNode target, String value) {
        if (value == null) {
            return;
        }
        String text = requireText(value, "business_caliber required");
        if (text.length() > MAX_METRIC_BUSINESS_CALIBER_LENGTH) {
            throw new GatewayValidationException("business_caliber must be at most 5000 characters");
        }
        target.put("businessCaliber", text);
    }

    private void putBooleanIfPresent(ObjectNode target, String fieldName, Boolean value) {
        if (value != null) {
            target.put(fieldName, value);
        }
    }

    /**
     * Absent and JSON null are both skipped. A deep copy is stored so the built body shares no
     * nodes with the request tree.
     */
    private void setArrayIfPresent(ObjectNode target, String fieldName, JsonNode value) {
        if (value == null || value.isNull()) {
            return;
        }
        if (!(value instanceof ArrayNode array)) {
            throw new GatewayValidationException(fieldName + " must be a JSON array");
        }
        target.set(fieldName, array.deepCopy());
    }

    private void setObjectIfPresent(ObjectNode target, String fieldName, JsonNode value) {
        if (value == null || value.isNull()) {
            return;
        }
        if (!(value instanceof ObjectNode object)) {
            throw new GatewayValidationException(fieldName + " must be a JSON object");
        }
        target.set(fieldName, object.deepCopy());
    }

    /**
     * Also used by update for a replacement caliber. It validates the request node in place and
     * then returns a deep copy, so the output is detached from the input.
     */
    private ObjectNode mapMetricCreateCaliber(String type, JsonNode caliberNode, Boolean isPublish) {
        ObjectNode caliber = requireMetricCaliberObject(caliberNode);
        switch (type) {
            case "ATOMIC" -> validateMetricAtomicCaliber(caliber);
            case "DERIVED" -> validateMetricDerivedCaliber(caliber, isPublish);
            case "COMPOSITE" -> validateMetricCompositeCaliber(caliber);
            default -> throw new GatewayValidationException("type must be one of " + METRIC_TYPES);
        }
        return caliber.deepCopy();
    }

    private ObjectNode requireMetricCaliberObject(JsonNode caliber) {
        if (caliber == null || caliber.isNull()) {
            throw new GatewayValidationException("caliber required");
        }
        if (!(caliber instanceof ObjectNode object)) {
            throw new GatewayValidationException("caliber must be a JSON object");
        }
        return object;
    }

    /**
     * Only datasetName, expr and metricTime are required; filters, enableNonAdditiveDimensions and
     * nonAdditiveDimensions are type-checked only when present and not null.
     */
    private void validateMetricAtomicCaliber(ObjectNode caliber) {
        requireObjectText(caliber, "datasetName", "caliber.dataset_name required");
        requireObjectText(caliber, "expr", "caliber.expr required");
        requireObjectText(caliber, "metricTime", "caliber.metric_time required");
        requireArrayNodeIfPresent(caliber, "filters", "caliber.filters");
        requireBooleanNodeIfPresent(caliber, "enableNonAdditiveDimensions", "caliber.enable_non_additive_dimensions");
        requireArrayNodeIfPresent(caliber, "nonAdditiveDimensions", "caliber.non_additive_dimensions");
    }

    /**
     * Only an explicit false skips the published rule. Example: period {}, filters [] and no
     * indirection fails when isPublish is null or true, and preAggs never counts toward the rule.
     */
    private void validateMetricDerivedCaliber(ObjectNode caliber, Boolean isPublish) {
        requireObjectText(caliber, "refMetricCode", "caliber.ref_metric_code required");
        requireObjectNodeIfPresent(caliber, "period", "caliber.period");
        requireArrayNodeIfPresent(caliber, "filters", "caliber.filters");
        requireArrayNodeIfPresent(caliber, "preAggs", "caliber.preAggs");
        requireObjectNodeIfPresent(caliber, "indirection", "caliber.indirection");
        if (!Boolean.FALSE.equals(isPublish)) {
            if (!hasMeaningfulNode(caliber.get("period"))
                    && !hasMeaningfulNode(caliber.get("filters"))
                    && !hasMeaningfulNode(caliber.get("indirection"))) {
                throw new GatewayValidationException("caliber requires at least one of period, filters, indirection for published DERIVED metrics");
            }
        }
    }

    /**
     * metricDefinitions keys are free-form. An exception thrown inside the lambda escapes
     * forEachRemaining, so validation stops at the first bad entry, and its key appears in the
     * message path.
     */
    private void validateMetricCompositeCaliber(ObjectNode caliber) {
        requireObjectText(caliber, "expr", "caliber.expr required");
        ObjectNode metricDefinitions = requireObjectNodeIfPresent(caliber, "metricDefinitions", "caliber.metricDefinitions");
        if (metricDefinitions == null) {
            return;
        }
        metricDefinitions.fields().forEachRemaining(entry -> {
            String prefix = "caliber.metricDefinitions." + entry.getKey();
            if (!(entry.getValue() instanceof ObjectNode definition)) {
                throw new GatewayValidationException(prefix + " must be a JSON object");
            }
            requireObjectNodeIfPresent(definition, "period", prefix + ".period");
            requireArrayNodeIfPresent(definition, "filters", prefix + ".filters");
            requireArrayNodeIfPresent(definition, "preAggs", prefix + ".preAggs");
            requireObjectNodeIfPresent(definition, "indirection", prefix + ".indirection");
            validateCompositeDimensionConfig(definition.get("dimensionConfig"), prefix + ".dimensionConfig");
        });
    }

    /**
     * Dimension lists are accepted only under publicDimension as the *Names arrays; the bare
     * availableDimensions or disableDimensions keys are rejected outright, even when null.
     */
    private void validateCompositeDimensionConfig(JsonNode dimensionConfigNode, String path) {
        if (dimensionConfigNode == null || dimensionConfigNode.isNull()) {
            return;
        }
        if (!(dimensionConfigNode instanceof ObjectNode dimensionConfig)) {
            throw new GatewayValidationException(path + " must be a JSON object");
        }
        if (dimensionConfig.has("availableDimensions") || dimensionConfig.has("disableDimensions")) {
            throw new GatewayValidationException(path + " only accepts publicDimension.availableDimensionNames/disableDimensionNames");
        }
        requireBooleanNodeIfPresent(dimensionConfig, "isNewDimensionDefaultEnable", path + ".isNewDimensionDefaultEnable");
        requireArrayNodeIfPresent(dimensionConfig, "factorDimensions", path + ".factorDimensions");
        ObjectNode publicDimension = requireObjectNodeIfPresent(dimensionConfig, "publicDimension", path + ".publicDimension");
        if (publicDimension != null) {
            requireArrayNodeIfPresent(publicDimension, "availableDimensionNames",
                    path + ".publicDimension.availableDimensionNames");
            requireArrayNodeIfPresent(publicDimension, "disableDimensionNames",
                    path + ".publicDimension.disableDimensionNames");
        }
    }

    /**
     * A bad stored type is an internal error rather than a validation error, because it comes from
     * the upstream record and not from the caller.
     */
    private String requireCurrentMetricType(ObjectNode current) {
        String currentType = textValue(current.get("type"));
        if (currentType == null || !METRIC_TYPES.contains(currentType)) {
            throw new GatewayInternalException("current metric detail missing valid type");
        }
        return currentType;
    }

    /**
     * Type may appear on update only if it equals the stored type. Example: stored ATOMIC with
     * requested DERIVED throws, an omitted type yields ATOMIC, and "atomic" fails the enum check
     * first.
     */
    private String resolveMetricUpdateType(String requestedType, String currentType) {
        if (requestedType == null) {
            return currentType;
        }
        String type = requireEnumValue(requestedType, "type", METRIC_TYPES);
        if (!currentType.equals(type)) {
            throw new GatewayValidationException("type cannot change on update; current type is " + currentType);
        }
        return currentType;
    }

    /**
     * Without a request caliber the stored one is copied unchanged and is not revalidated; a
     * stored isPublish that is not boolean is treated as absent here.
     */
    private JsonNode mergeMetricUpdateCaliber(JsonNode requestCaliber, ObjectNode current, String type, Boolean requestIsPublish) {
        if (requestCaliber != null && !requestCaliber.isNull()) {
            // The new caliber is checked as on create, with the isPublish the merged body will
            // carry: the request value if given, otherwise the stored one.
            Boolean isPublish = requestIsPublish;
            if (isPublish == null && current.get("isPublish") != null && current.get("isPublish").isBoolean()) {
                isPublish = current.get("isPublish").booleanValue();
            }
            return mapMetricCreateCaliber(type, requestCaliber, isPublish);
        }
        ObjectNode currentCaliber = objectNode(current.get("caliber"));
        if (currentCaliber == null) {
            throw new GatewayInternalException("current metric detail missing caliber");
        }
        return currentCaliber.deepCopy();
    }

    /**
     * The error message uses the snake_case name so it matches the create messages, e.g.
     * businessOwner gives "business_owner required". A required field missing from the stored
     * detail is an internal error.
     */
    private void mergeRequiredTextField(ObjectNode target, String fieldName, String preferredValue, ObjectNode current) {
        String publicFieldName = camelToSnakeCase(fieldName);
        if (preferredValue != null) {
            target.put(fieldName, requireText(preferredValue, publicFieldName + " required"));
            return;
        }
        String currentValue = textValue(current.get(fieldName));
        if (currentValue == null) {
            throw new GatewayInternalException("current metric detail missing " + fieldName);
        }
        target.put(fieldName, currentValue);
    }

    /**
     * Same as the required merge, except that a value missing from both sources simply leaves the
     * field out.
     */
    private void mergeOptionalTextField(ObjectNode target, String fieldName, String preferredValue, ObjectNode current) {
        String publicFieldName = camelToSnakeCase(fieldName);
        if (preferredValue != null) {
            target.put(fieldName, requireText(preferredValue, publicFieldName + " required"));
            return;
        }
        String currentValue = textValue(current.get(fieldName));
        if (currentValue != null) {
            target.put(fieldName, currentValue);
        }
    }

    /**
     * A request value goes through the same 5000-character check as on create; a stored value is
     * copied without that check.
     */
    private void mergeMetricBusinessCaliber(ObjectNode target, String preferredValue, ObjectNode current) {
        if (preferredValue != null) {
            putMetricBusinessCaliberIfPresent(target, preferredValue);
            return;
        }
        String currentValue = textValue(current.get("businessCaliber"));
        if (currentValue != null) {
            target.put("businessCaliber", currentValue);
        }
    }

    /**
     * A stored value that is null or absent is skipped, and any stored value that is not boolean
     * is an internal error rather than being dropped.
     */
    private void mergeBooleanField(ObjectNode target, String fieldName, Boolean preferredValue, ObjectNode current) {
        if (preferredValue != null) {
            target.put(fieldName, preferredValue);
            return;
        }
        JsonNode currentValue = current.get(fieldName);
        if (currentValue == null || currentValue.isNull()) {
            return;
        }
        if (!currentValue.isBoolean()) {
            throw new GatewayInternalException("current metric detail field '" + fieldName + "' must be boolean");
        }
        target.set(fieldName, currentValue.deepCopy());
    }

    /**
     * A JSON null in the request falls back to the stored value, so a request cannot clear an
     * array by sending null. A request value that is not an array still throws a validation error
     * through setArrayIfPresent.
     */
    private void mergeArrayField(ObjectNode target, String fieldName, JsonNode preferredValue, ObjectNode current) {
        if (preferredValue != null && !preferredValue.isNull()) {
            setArrayIfPresent(target, fieldName, preferredValue);
            return;
        }
        JsonNode currentValue = current.get(fieldName);
        if (currentValue == null || currentValue.isNull()) {
            return;
        }
        if (!(currentValue instanceof ArrayNode array)) {
            throw new GatewayInternalException("current metric detail field '" + fieldName + "' must be an array");
        }
        target.set(fieldName, array.deepCopy());
    }

    /**
     * Same fallback rules as mergeArrayField but for objects; a request null also keeps the stored
     * object.
     */
    private void mergeObjectField(ObjectNode target, String fieldName, JsonNode preferredValue, ObjectNode current) {
        if (preferredValue != null && !preferredValue.isNull()) {
            setObjectIfPresent(target, fieldName, preferredValue);
            return;
        }
        JsonNode currentValue = current.get(fieldName);
        if (currentValue == null || currentValue.isNull()) {
            return;
        }
        if (!(currentValue instanceof ObjectNode object)) {
            throw new GatewayInternalException("current metric detail field '" + fieldName + "' must be an object");
        }
        target.set(fieldName, object.deepCopy());
    }

    private String requireObjectText(ObjectNode target, String fieldName, String message) {
        return requireText(textValue(target.get(fieldName)), message);
    }

    /**
     * Returns the node so that callers can inspect nested fields; it returns null for absent or
     * JSON null, which callers treat as "nothing to check".
     */
    private ObjectNode requireObjectNodeIfPresent(ObjectNode target, String fieldName, String path) {
        JsonNode value = target.get(fieldName);
        if (value == null || value.isNull()) {
            return null;
        }
        if (!(value instanceof ObjectNode object)) {
            throw new GatewayValidationException(path + " must be a JSON object");
        }
        return object;
    }

    private void requireArrayNodeIfPresent(ObjectNode target, String fieldName, String path) {
        JsonNode value = target.get(fieldName);
        if (value == null || value.isNull()) {
            return;
        }
        if (!(value instanceof ArrayNode)) {
            throw new GatewayValidationException(path + " must be a JSON array");
        }
    }

    private void requireBooleanNodeIfPresent(ObjectNode target, String fieldName, String path) {
        JsonNode value = target.get(fieldName);
        if (value == null || value.isNull()) {
            return;
        }
        if (!value.isBoolean()) {
            throw new GatewayValidationException(path + " must be a boolean");
        }
    }

    /**
     * Blank text, an empty array and an empty object count as absent, while numbers and booleans,
     * even false, count as present. Example: period "" gives false, and indirection {"a":1} gives
     * true.
     */
    private boolean hasMeaningfulNode(JsonNode node) {
        if (node == null || node.isNull()) {
            return false;
        }
        if (node.isTextual()) {
            return !node.asText().isBlank();
        }
        if (node.isArray()) {
            return !node.isEmpty();
        }
        if (node.isObject()) {
            return !node.isEmpty();
        }
        return true;
    }

    /**
     * The match is exact and case-sensitive against the allowed set; the message lists that set.
     */
    private String requireEnumValue(String value, String fieldName, Set<String> allowedValues) {
        String text = requireText(value, fieldName + " required");
        if (!allowedValues.contains(text)) {
            throw new GatewayValidationException(fieldName + " must be one of " + allowedValues);
        }
        return text;
    }

    // A failed detail lookup whose error message names a missing or offline metric counts as "not found".
    private boolean isMissingMetricResponse(JsonNode upstream) {
        // A response with success true, or a null response, is not "missing"; a null response is
        // left for requireSuccessData to report as empty.
        if (upstream == null || upstream.isNull() || upstream.path("success").asBoolean(false)) {
            return false;
        }
        String message = CanErrorMessageExtractor.extractAnymetricsErrorMessage(upstream);
        if (message == null || message.isBlank()) {
            return false;
        }
        // Lower-casing lets messages such as "Metric Not Found" match the lower-case candidates.
        String normalized = message.toLowerCase();
        for (String candidate : METRIC_DETAIL_MISSING_MESSAGES) {
            if (normalized.contains(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The deep copy keeps the returned stored detail independent of the client's response tree.
     */
    private ObjectNode requireObjectData(JsonNode upstream, String message) {
        JsonNode data = requireSuccessData(upstream);
        if (!(data instanceof ObjectNode object)) {
            throw new GatewayInternalException(message);
        }
        return object.deepCopy();
    }

    /**
     * A missing success flag counts as failure. A successful response without data yields
     * NullNode, which requireObjectData then rejects as not an object.
     */
    private JsonNode requireSuccessData(JsonNode upstream) {
        if (upstream == null || upstream.isNull()) {
            throw new UpstreamBusinessException(UpstreamBusinessException.Source.ANYMETRICS, "empty response from AnyMetrics");
        }
        if (!upstream.path("success").asBoolean(false)) {
            throw new UpstreamBusinessException(
                    UpstreamBusinessException.Source.ANYMETRICS,
                    appendTraceId(CanErrorMessageExtractor.extractAnymetricsErrorMessage(upstream), upstream.path("traceId").asText(null))
            );
        }
        return upstream.has("data") ? upstream.get("data") : NullNode.getInstance();
    }

    /**
     * Example: "bad request" with traceId "abc" becomes "bad request traceId=abc", while a blank
     * trace id leaves the message unchanged.
     */
    private String appendTraceId(String message, String traceId) {
        if (traceId == null || traceId.isBlank()) {
            return message;
        }
        return message + " traceId=" + traceId;
    }

    /**
     * Puts an underscore before each uppercase letter except at index 0: "metricDisplayName"
     * becomes "metric_display_name" and "Unit" becomes "unit".
     */
    private String camelToSnakeCase(String value) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (Character.isUpperCase(ch)) {
                if (i > 0) {
                    builder.append('_');
                }
                builder.append(Character.toLowerCase(ch));
            } else {
                builder.append(ch);
            }
        }
        return builder.toString();
    }
}
