/*
 * Turns client JSON for creating, updating and deleting a dimension into the upstream request
 * bodies, checking each field and throwing validation errors for bad client input. Create and
 * delete are built from the request alone. Update first fetches the stored dimension from the
 * `/dimension/detail` endpoint, then builds a full body: each field comes from the request when
 * sent, or else is copied from the stored detail. Problems found in the stored detail raise
 * internal errors rather than validation errors. The shared `objectMapper` comes from the
 * superclass and builds every output node.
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

@Service
public class DimensionBuildService extends AbstractResourceBuildService {

    /**
     * Types that a stored config may have; `CUSTOM` passes when read back from upstream, but
     * request configs are further narrowed to the supported type below.
     */
    private static final Set<String> DIMENSION_TYPES = Set.of("COLUMN_BIND", "CUSTOM");
    private static final String SUPPORTED_DIMENSION_CONFIG_TYPE = "COLUMN_BIND";
    /**
     * Category sent on create when the request gives none; update instead keeps the stored
     * category.
     */
    private static final String DEFAULT_RESOURCE_CATEGORY_ID = "-1";
    /**
     * Lengths here are checked with `String.length()`, so they count UTF-16 code units, not
     * visible characters.
     */
    private static final int MAX_DIMENSION_DISPLAY_NAME_LENGTH = 150;
    private static final int MAX_DIMENSION_DESCRIPTION_LENGTH = 300;
    /**
     * Letters, digits and underscores, with a lookahead that rejects any `__`: `sales_region`
     * passes, while `sales__region` and `sales-region` fail.
     */
    private static final Pattern DIMENSION_NAME_PATTERN = Pattern.compile("^(?!.*__)[A-Za-z0-9_]+$");
    /**
     * Lowercase phrases matched as substrings of an upstream error message to tell "dimension
     * absent" apart from other failures.
     */
    private static final Set<String> DIMENSION_DETAIL_MISSING_MESSAGES = Set.of("dimension not found", "dim not found");

    // Dependencies
    private final CanResourceClient canResourceClient;

    public DimensionBuildService(ObjectMapper objectMapper, CanResourceClient canResourceClient) {
        super(objectMapper);
        this.canResourceClient = canResourceClient;
    }

    /**
     * Fields are checked in the order they are put, so an invalid name is reported before a bad
     * display name or config. `dataset_name` is resolved before the config because the config
     * check needs it. Only `COLUMN_BIND` passes the config check, and that type needs a dataset,
     * so a create that succeeds always carries `datasetName`.
     */
    public ObjectNode buildCreate(JsonNode body) {
        CanResourceRequest.DimensionCreate request = objectMapper.convertValue(requireObject(body), CanResourceRequest.DimensionCreate.class);
        ObjectNode mapped = objectMapper.createObjectNode();

        mapped.put("dimName", requireDimensionName(request.dimensionName()));
        String datasetName = request.datasetName() == null ? null : requireText(request.datasetName(), "dataset_name required");
        mapped.put("dimDisplayName", requireDimensionDisplayName(request.dimensionDisplayName()));
        mapped.put("dimCategoryId", resolveCreateCategoryId(request.dimensionCategoryId()));
        putDimensionDescriptionIfPresent(mapped, request.dimensionDescription());
        mapped.set("config", mapDimensionConfig(request.config(), datasetName, true));

        // The `false` flag makes the value list optional on create; when absent, `valueList` is
        // left out of the body rather than sent empty.
        ArrayNode valueList = mapDimensionValueList(request.valueList(), false);
        if (valueList != null) {
            mapped.set("valueList", valueList);
        }
        if (datasetName != null) {
            mapped.put("datasetName", datasetName);
        }
        putBooleanIfPresent(mapped, "isPublish", request.isPublish());
        setObjectIfPresent(mapped, "basicAttributes", request.basicAttributes());
        setObjectIfPresent(mapped, "businessAttributes", request.businessAttributes());
        setObjectIfPresent(mapped, "technicalAttributes", request.technicalAttributes());
        setObjectIfPresent(mapped, "managementAttributes", request.managementAttributes());
        return mapped;
    }

    /**
     * The request is checked and the stored detail is fetched with the caller's auth overrides. If
     * upstream reports the dimension as absent, a not-found result is returned and no body is
     * built. Otherwise each field is merged from the request or the stored detail into a complete
     * replacement body.
     */
    public DimensionUpdateBuildResult buildUpdate(
            TenantConfig tenant,
            String authTypeOverride,
            String authValueOverride,
            JsonNode body
    ) {
        CanResourceRequest.DimensionUpdate request = objectMapper.convertValue(requireObject(body), CanResourceRequest.DimensionUpdate.class);
        String dimName = requireDimensionName(request.dimensionName());
        JsonNode response = canResourceClient.getAnymetrics(
                tenant,
                "/dimension/detail",
                Map.of("dimName", dimName),
                authTypeOverride,
                authValueOverride
        );
        // Runs before the success check in `requireObjectData`, so a "not found" failure becomes a
        // result value instead of an upstream exception.
        if (isMissingDimensionResponse(response)) {
            return DimensionUpdateBuildResult.notFound(dimName);
        }

        ObjectNode current = requireObjectData(response, "dimension detail response must be an object");
        // The mapped config is thrown away; the call only runs its checks, so a malformed request
        // config is rejected with a validation error before the dataset merge reads it.
        if (request.config() != null && !request.config().isNull()) {
            mapDimensionConfig(request.config(), request.datasetName(), false);
        }

        ObjectNode mapped = objectMapper.createObjectNode();
        // `name` is never taken from the request; it is carried over from the stored detail.
        mapped.put("name", requireText(textValue(current.get("name")), "name required"));
        mapped.put("dimName", dimName);
        // This must run before the config merge, which reads `datasetName` back from `mapped` to
        // enforce the dataset rule for `COLUMN_BIND`.
        mergeDimensionDatasetName(mapped, request.datasetName(), request.config(), current);
        mapped.put("dimDisplayName", mergeDimensionDisplayName(request.dimensionDisplayName(), current));
        mergeOptionalTextField(mapped, "dimCategoryId", request.dimensionCategoryId(), current);
        mergeDimensionDescription(mapped, request.dimensionDescription(), current);
        mapped.set("config", mergeDimensionConfig(request.config(), mapped, current));
        mergeDimensionValueListForFullUpdate(mapped, request.valueList(), current);
        mergeObjectField(mapped, "basicAttributes", request.basicAttributes(), current);
        mergeObjectField(mapped, "businessAttributes", request.businessAttributes(), current);
        mergeObjectField(mapped, "technicalAttributes", request.technicalAttributes(), current);
        mergeObjectField(mapped, "managementAttributes", request.managementAttributes(), current);
        mergeDimensionIsPublish(mapped, request.isPublish(), current);
        return DimensionUpdateBuildResult.built(dimName, current, mapped);
    }

    public ObjectNode buildDelete(JsonNode body) {
        CanResourceRequest.DimensionDelete request = objectMapper.convertValue(requireObject(body), CanResourceRequest.DimensionDelete.class);
        ObjectNode mapped = objectMapper.createObjectNode();
        mapped.put("dimName", requireDimensionName(request.dimensionName()));
        return mapped;
    }

    /**
     * When `targetFound` is false, both `current` and `mappedBody` are null; callers must check
     * the flag before using either.
     */
    public record DimensionUpdateBuildResult(String dimensionName, ObjectNode current, ObjectNode mappedBody, boolean targetFound) {

        static DimensionUpdateBuildResult notFound(String dimensionName) {
            return new DimensionUpdateBuildResult(dimensionName, null, null, false);
        }

        static DimensionUpdateBuildResult built(String dimensionName, ObjectNode current, ObjectNode mappedBody) {
            return new DimensionUpdateBuildResult(dimensionName, current, mappedBody, true);
        }
    }

    private String resolveCreateCategoryId(String categoryId) {
        if (categoryId == null) {
            return DEFAULT_RESOURCE_CATEGORY_ID;
        }
        return requireText(categoryId, "dimension_category_id required");
    }

    private String requireDimensionName(String value) {
        String text = requireText(value, "dimension_name required");
        if (!DIMENSION_NAME_PATTERN.matcher(text).matches()) {
            throw new GatewayValidationException(
                    "dimension_name must contain only letters, numbers, underscores, and must not contain consecutive underscores"
            );
        }
        return text;
    }

    private String requireDimensionDisplayName(String value) {
        String text = requireText(value, "dimension_display_name required");
        if (text.length() > MAX_DIMENSION_DISPLAY_NAME_LENGTH) {
            throw new GatewayValidationException("dimension_display_name must be at most 150 characters");
        }
        return text;
    }

    /**
     * A display name from the request goes through the client checks. The stored one is checked
     * again, but failures raise internal errors, since the caller did not supply it.
     */
    private String mergeDimensionDisplayName(String preferredValue, ObjectNode current) {
        if (preferredValue != null) {
            return requireDimensionDisplayName(preferredValue);
        }
        String currentValue = textValue(current.get("dimDisplayName"));
        if (currentValue == null || currentValue.isBlank()) {
            throw new GatewayInternalException("current dimension detail missing dimDisplayName");
        }
        if (currentValue.length() > MAX_DIMENSION_DISPLAY_NAME_LENGTH) {
            throw new GatewayInternalException("current dimension detail has invalid dimDisplayName");
        }
        return currentValue;
    }

    private void putDimensionDescriptionIfPresent(ObjectNode target, String value) {
        if (value == null) {
            return;
        }
        target.put("dimDescription", requireDimensionDescription(value));
    }

    private void mergeDimensionDescription(ObjectNode target, String preferredValue, ObjectNode current) {
        if (preferredValue != null) {
            target.put("dimDescription", requireDimensionDescription(preferredValue));
            return;
        }
        String currentValue = textValue(current.get("dimDescription"));
        // A stored description is only copied when present, and it is copied as stored, since the
        // caller did not send it.
        if (currentValue != null) {
            target.put("dimDescription", currentValue);
        }
    }

    private String requireDimensionDescription(String value) {
        String text = requireText(value, "dimension_description required");
        if (text.length() > MAX_DIMENSION_DESCRIPTION_LENGTH) {
            throw new GatewayValidationException("dimension_description must be at most 300 characters");
        }
        return text;
    }

    /**
     * A request value wins. Otherwise the stored name is kept when present. A missing stored name
     * is an error only when the effective config is `COLUMN_BIND`. When the request sends a
     * config, that config must be `COLUMN_BIND`, so the dataset is required. Without one, the
     * stored config decides, and a stored `CUSTOM` config lets the name stay absent.
     */
    private void mergeDimensionDatasetName(ObjectNode target, String preferredValue, JsonNode requestConfig, ObjectNode current) {
        if (preferredValue != null) {
            target.put("datasetName", requireText(preferredValue, "dataset_name required"));
            return;
        }

        boolean datasetRequired;
        ObjectNode requestConfigObject = objectNode(requestConfig);
        if (requestConfigObject != null) {
            datasetRequired = SUPPORTED_DIMENSION_CONFIG_TYPE.equals(requireSupportedDimensionConfigType(requestConfigObject, true));
        } else {
            ObjectNode currentConfig = objectNode(current.get("config"));
            datasetRequired = currentConfig != null
                    && SUPPORTED_DIMENSION_CONFIG_TYPE.equals(requireDimensionConfigType(currentConfig, false));
        }

        String currentValue = textValue(current.get("datasetName"));
        if (currentValue != null) {
            target.put("datasetName", currentValue);
            return;
        }
        if (datasetRequired) {
            throw new GatewayInternalException("current dimension detail missing datasetName");
        }
    }

    /**
     * `requireDatasetForColumnBind` is true on create and on update when a new config is sent. The
     * build path passes false only because the real dataset check happens later, in the merge. The
     * output keeps only `type` and `value`; other keys in the request config are dropped.
     */
    private ObjectNode mapDimensionConfig(JsonNode configNode, String datasetName, boolean requireDatasetForColumnBind) {
        ObjectNode config = requireDimensionConfigObject(configNode);
        String type = requireSupportedDimensionConfigType(config, true);
        if (requireDatasetForColumnBind && SUPPORTED_DIMENSION_CONFIG_TYPE.equals(type) && datasetName == null) {
            throw new GatewayValidationException("dataset_name required when config.type is COLUMN_BIND");
        }
        return buildDimensionConfig(type, requireObjectText(config, "value", "config.value required"));
    }

    /**
     * A sent config replaces the stored one whole. Otherwise the stored config is type-checked and
     * deep-copied, so the body does not share nodes with `current`.
     */
    private ObjectNode mergeDimensionConfig(JsonNode preferredValue, ObjectNode target, ObjectNode current) {
        if (preferredValue != null && !preferredValue.isNull()) {
            return mapDimensionConfig(preferredValue, textValue(target.get("datasetName")), true);
        }

        ObjectNode currentConfig = objectNode(current.get("config"));
        if (currentConfig == null) {
            throw new GatewayInternalException("current dimension detail missing config");
        }
        requireDimensionConfigType(currentConfig, false);
        return currentConfig.deepCopy();
    }

    private ObjectNode buildDimensionConfig(String type, String value) {
        ObjectNode config = objectMapper.createObjectNode();
        config.put("type", type);
        config.put("value", value);
        return config;
    }

    /**
     * `validationError` picks the exception kind: true for request data, which is a client fault,
     * and false for stored detail, which is an upstream fault.
     */
    private String requireDimensionConfigType(ObjectNode config, boolean validationError) {
        String type = textValue(config.get("type"));
        if (type == null || type.isBlank()) {
            throw validationError
                    ? new GatewayValidationException("config.type required")
                    : new GatewayInternalException("current dimension detail missing config.type");
        }
        if (!DIMENSION_TYPES.contains(type)) {
            String message = "config.type must be one of " + DIMENSION_TYPES;
            throw validationError
                    ? new GatewayValidationException(message)
                    : new GatewayInternalException(message);
        }
        return type;
    }

    /**
     * An unsupported but known type, such as `CUSTOM`, always raises a validation error, whatever
     * the flag says.
     */
    private String requireSupportedDimensionConfigType(ObjectNode config, boolean validationError) {
        String type = requireDimensionConfigType(config, validationError);
        if (!SUPPORTED_DIMENSION_CONFIG_TYPE.equals(type)) {
            throw new GatewayValidationException("config.type currently only supports " + SUPPORTED_DIMENSION_CONFIG_TYPE);
        }
        return type;
    }

    private ObjectNode requireDimensionConfigObject(JsonNode configNode) {
        if (configNode == null || configNode.isNull()) {
            throw new GatewayValidationException("config required");
        }
        if (configNode instanceof ObjectNode config) {
            return config;
        }
        throw new GatewayValidationException("config must be a JSON object");
    }

    private ArrayNode mapDimensionValueList(JsonNode valueListNode, boolean required) {
        if (valueListNode == null || valueListNode.isNull()) {
            if (required) {
                throw new GatewayValidationException("value_list required");
            }
            return null;
        }
        if (valueListNode instanceof ArrayNode valueList) {
            return normalizeDimensionValueList(valueList);
        }
        throw new GatewayValidationException("value_list must be a JSON array");
    }

    /**
     * Items whose `value`, `name` and `description` are all null, absent or blank are dropped
     * silently. Error paths use the input index, so after a dropped item the indexes in messages
     * no longer match output positions. For example, `[{"value":"CN","name":" "}]` is not dropped
     * because `value` is set, and then it fails with "value_list[0].name must not be blank".
     */
    private ArrayNode normalizeDimensionValueList(ArrayNode valueList) {
        ArrayNode normalized = objectMapper.createArrayNode();
        for (int i = 0; i < valueList.size(); i++) {
            JsonNode itemNode = valueList.get(i);
            if (!(itemNode instanceof ObjectNode item)) {
                throw new GatewayValidationException("value_list[" + i + "] must be a JSON object");
            }
            if (isBlankDimensionValueListField(item.get("value"))
                    && isBlankDimensionValueListField(item.get("name"))
                    && isBlankDimensionValueListField(item.get("description"))) {
                continue;
            }

            ObjectNode normalizedItem = objectMapper.createObjectNode();
            // A "required" field may still be absent: null returns null and the key is simply left
            // out, so `{"value":"CN"}` normalizes to just `{"value":"CN"}`. Only a present blank
            // string or a non-string is rejected.
            String value = normalizeDimensionValueListRequiredText(item.get("value"), "value_list[" + i + "].value");
            if (value != null) {
                normalizedItem.put("value", value);
            }
            String name = normalizeDimensionValueListRequiredText(item.get("name"), "value_list[" + i + "].name");
            if (name != null) {
                normalizedItem.put("name", name);
            }
            String description = normalizeDimensionValueListOptionalText(item.get("description"), "value_list[" + i + "].description");
            if (description != null) {
                normalizedItem.put("description", description);
            }
            normalized.add(normalizedItem);
        }
        return normalized;
    }

    /**
     * The update body always carries `valueList`. The request list replaces it when sent.
     * Otherwise a stored array is deep-copied, and a null or absent stored list becomes `[]`.
     */
    private void mergeDimensionValueListForFullUpdate(ObjectNode target, JsonNode preferredValue, ObjectNode current) {
        if (preferredValue != null && !preferredValue.isNull()) {
            target.set("valueList", mapDimensionValueList(preferredValue, true));
            return;
        }

        JsonNode currentValue = current.get("valueList");
        if (currentValue == null || currentValue.isNull()) {
            target.set("valueList", objectMapper.createArrayNode());
            return;
        }
        if (currentValue instanceof ArrayNode array) {
            target.set("valueList", array.deepCopy());
            return;
        }
        throw new GatewayInternalException("current dimension detail field 'valueList' must be an array or null");
    }

    /**
     * A non-string, such as the number 5, counts as not blank, so an item holding it is kept and
     * then rejected by the string check.
     */
    private boolean isBlankDimensionValueListField(JsonNode value) {
        if (value == null || value.isNull()) {
            return true;
        }
        if (!value.isTextual()) {
            return false;
        }
        return value.asText().isBlank();
    }

    private String normalizeDimensionValueListRequiredText(JsonNode value, String fieldPath) {
        if (value == null || value.isNull()) {
            return null;
        }
        if (!value.isTextual()) {
            throw new GatewayValidationException(fieldPath + " must be a string");
        }
        String text = value.asText();
        if (text.isBlank()) {
            throw new GatewayValidationException(fieldPath + " must not be blank");
        }
        return text;
    }

    private String normalizeDimensionValueListOptionalText(JsonNode value, String fieldPath) {
        if (value == null || value.isNull()) {
            return null;
        }
        if (!value.isTextual()) {
            throw new GatewayValidationException(fieldPath + " must be a string");
        }
        String text = value.asText();
        return text.isBlank() ? null : text;
    }

    /**
     * Sources are tried in a fixed order: the request flag, then a stored boolean `isPublish`,
     * then `publishStatus`, then `displayStatus`. If none is present, the update fails rather than
     * guessing a default.
     */
    private void mergeDimensionIsPublish(ObjectNode target, Boolean preferredValue, ObjectNode current) {
        if (preferredValue != null) {
            target.put("isPublish", preferredValue);
            return;
        }

        JsonNode currentIsPublish = current.get("isPublish");
        if (currentIsPublish != null && !currentIsPublish.isNull()) {
            if (!currentIsPublish.isBoolean()) {
                throw new GatewayInternalException("current dimension detail field 'isPublish' must be boolean");
            }
            target.set("isPublish", currentIsPublish.deepCopy());
            return;
        }

        String publishStatus = textValue(current.get("publishStatus"));
        if (publishStatus != null) {
            target.put("isPublish", resolveDimensionPublishedState(publishStatus));
            return;
        }

        String displayStatus = textValue(current.get("displayStatus"));
        if (displayStatus != null) {
            target.put("isPublish", resolveDimensionPublishedState(displayStatus));
            return;
        }

        throw new GatewayInternalException("current dimension detail missing publish state");
    }

    /**
     * Status strings are matched exactly and are case-sensitive. For example, `PENDING_PUBLISH`
     * maps to true, `OFFLINE` maps to false, and any unlisted status such as `published` throws.
     */
    private boolean resolveDimensionPublishedState(String status) {
        return switch (status) {
            case "PUBLISHED", "PENDING_PUBLISH" -> true;
            case "DRAFT", "UNPUBLISHED", "SAVED_NOT_PUBLISHED", "OFFLINE", "PENDING_OFFLINE", "PENDING_DELETE" -> false;
            default -> throw new GatewayInternalException("unsupported current dimension publish state: " + status);
        };
    }

    /**
     * The snake_case name only appears in the error text, for example `dimCategoryId` becomes
     * "dim_category_id required". A stored value is copied unchecked, and an absent one leaves the
     * key out.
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
     * A request object replaces the stored object whole; keys are not merged. A non-object request
     * value raises a validation error through `setObjectIfPresent`, while a non-object stored
     * value raises an internal error.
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
        if (currentValue instanceof ObjectNode object) {
            target.set(fieldName, object.deepCopy());
            return;
        }
        throw new GatewayInternalException("current dimension detail field '" + fieldName + "' must be an object");
    }

    private void putBooleanIfPresent(ObjectNode target, String fieldName, Boolean value) {
        if (value != null) {
            target.put(fieldName, value);
        }
    }

    private void setObjectIfPresent(ObjectNode target, String fieldName, JsonNode value) {
        if (value == null || value.isNull()) {
            return;
        }
        if (value instanceof ObjectNode object) {
            // The deep copy keeps the body from sharing nodes with the request tree, so later
            // edits to either one leave the other intact.
            target.set(fieldName, object.deepCopy());
            return;
        }
        throw new GatewayValidationException(fieldName + " must be a JSON object");
    }

    private String requireObjectText(ObjectNode target, String fieldName, String message) {
        return requireText(textValue(target.get(fieldName)), message);
    }

    /**
     * Returns false for null input and for a successful response, so those fall through to
     * `requireObjectData`. Otherwise the extracted message is lowercased and searched for each
     * phrase. For example, "Dimension Not Found: x" gives true, while "permission denied" gives
     * false.
     */
    private boolean isMissingDimensionResponse(JsonNode upstream) {
        if (upstream == null || upstream.isNull() || upstream.path("success").asBoolean(false)) {
            return false;
        }
        String message = CanErrorMessageExtractor.extractAnymetricsErrorMessage(upstream);
        if (message == null || message.isBlank()) {
            return false;
        }
        String normalized = message.toLowerCase();
        return DIMENSION_DETAIL_MISSING_MESSAGES.stream().anyMatch(normalized::contains);
    }

    private ObjectNode requireObjectData(JsonNode upstream, String message) {
        JsonNode data = requireSuccessData(upstream);
        if (data instanceof ObjectNode object) {
            // The copy becomes `current` in the result, and it is detached from the upstream
            // response tree.
            return object.deepCopy();
        }
        throw new GatewayInternalException(message);
    }

    /**
     * A successful response without a `data` key yields a `NullNode`, which `requireObjectData`
     * then rejects with its own message.
     */
    private JsonNode requireSuccessData(JsonNode upstream) {
        if (upstream == null || upstream.isNull()) {
            throw new UpstreamBusinessException(UpstreamBusinessException.Source.ANYMETRICS, "empty response from AnyMetrics");
        }
        if (!upstream.path("success").asBoolean(false)) {
            throw new UpstreamBusinessException(
                    UpstreamBusinessException.Source.ANYMETRICS,
                    appendTraceId(
                            CanErrorMessageExtractor.extractAnymetricsErrorMessage(upstream),
                            upstream.path("traceId").asText(null)
                    )
            );
        }
        return upstream.has("data") ? upstream.get("data") : NullNode.getInstance();
    }

    private String appendTraceId(String message, String traceId) {
        if (traceId == null || traceId.isBlank()) {
            return message;
        }
        return message + " traceId=" + traceId;
    }

    /**
     * Each uppercase letter after the first gets an underscore before it and is lowercased. For
     * example, `dimCategoryId` becomes `dim_category_id`, and a leading capital gets no
     * underscore, so `Name` becomes `name`.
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
