/*
 * Builds the upstream category bodies for create, update and delete from client JSON, mapping
 * CanResourceRequest records onto id, name, categoryType, parentId and frontId fields. Create and
 * delete are built from the request alone once the category type and required text are checked.
 * Update first fetches the category list of that type from the upstream service, finds the target
 * by id anywhere in the returned tree, and fills fields the request omits from the current record.
 * The result record carries both the current record and the new body, so CategoryValidateService
 * can check them and report a missing target.
 */
package com.renvanex.gateway.can.service.resource;

import com.renvanex.gateway.can.client.CanErrorMessageExtractor;
import com.renvanex.gateway.can.client.CanResourceClient;
import com.renvanex.gateway.controller.dto.CanResourceRequest;
import com.renvanex.gateway.shared.exception.GatewayValidationException;
import com.renvanex.gateway.shared.exception.UpstreamBusinessException;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class CategoryBuildService extends AbstractResourceBuildService {

    /**
     * Allowed types; matching is exact and case-sensitive, so "category_metric" is rejected.
     */
    private static final Set<String> CATEGORY_TYPES = Set.of(
            "CATEGORY_DATASET",
            "CATEGORY_DIMENSION",
            "CATEGORY_METRIC");

    private final CanResourceClient canResourceClient;

    public CategoryBuildService(ObjectMapper objectMapper, CanResourceClient canResourceClient) {
        super(objectMapper);
        this.canResourceClient = canResourceClient;
    }

    public ObjectNode buildCreate(JsonNode body) {
        // requireObject runs first, so an array or scalar body fails with a validation error
        // instead of a conversion error.
        CanResourceRequest.CategoryCreate request = objectMapper.convertValue(requireObject(body), CanResourceRequest.CategoryCreate.class);
        ObjectNode mapped = objectMapper.createObjectNode();
        mapped.put("categoryType", requireCategoryType(request.categoryType()));
        mapped.put("name", requireText(request.categoryName(), "category_name required"));
        putTextIfPresent(mapped, "parentId", request.parentId());
        putTextIfPresent(mapped, "frontId", request.frontId());
        return mapped;
    }

    public CategoryUpdateBuildResult buildUpdate(TenantConfig tenant, String authTypeOverride, String authValueOverride, JsonNode body) {
        CanResourceRequest.CategoryUpdate request = objectMapper.convertValue(requireObject(body), CanResourceRequest.CategoryUpdate.class);
        String categoryType = requireCategoryType(request.categoryType());
        String categoryId = requireText(request.categoryId(), "category_id required");
        // Only null counts as absent here; a provided blank name is rejected just below, while a
        // blank parent_id or front_id passes through.
        if (request.categoryName() == null && request.parentId() == null && request.frontId() == null) {
            throw new GatewayValidationException("at least one of category_name, parent_id, front_id is required");
        }
        if (request.categoryName() != null) {
            requireText(request.categoryName(), "category_name required");
        }
        // Type, id and field checks all run before this call, so a malformed request never reaches
        // the upstream service.
        JsonNode upstream = canResourceClient.getAnymetrics(tenant, "/category/list", Map.of("categoryType", categoryType), authTypeOverride, authValueOverride);
        ArrayNode currentList = requireArrayData(upstream);
        ObjectNode current = findCategoryById(currentList, categoryId);
        // A missing target is returned rather than thrown, so the validator can report it as
        // TARGET_NOT_FOUND.
        if (current == null) {
            return CategoryUpdateBuildResult.notFound(categoryId, categoryType);
        }
        ObjectNode mapped = objectMapper.createObjectNode();
        mapped.put("id", categoryId);
        mapped.put("categoryType", categoryType);
        // Request values win over current ones: with no name in the request and a current name of
        // "Sales", the body gets "Sales"; a field absent from both is left out.
        mergeTextField(mapped, "name", request.categoryName(), current);
        mergeTextField(mapped, "parentId", request.parentId(), current);
        mergeTextField(mapped, "frontId", request.frontId(), current);
        return CategoryUpdateBuildResult.built(categoryId, categoryType, current, mapped);
    }

    public ObjectNode buildDelete(JsonNode body) {
        CanResourceRequest.CategoryDelete request = objectMapper.convertValue(requireObject(body), CanResourceRequest.CategoryDelete.class);
        ObjectNode mapped = objectMapper.createObjectNode();
        mapped.put("id", requireText(request.categoryId(), "category_id required"));
        mapped.put("categoryType", requireCategoryType(request.categoryType()));
        return mapped;
    }

    /**
     * current is a deep copy of the upstream record; current and mappedBody are null when
     * targetFound is false.
     */
    public record CategoryUpdateBuildResult(
            String categoryId,
            String categoryType,
            ObjectNode current,
            ObjectNode mappedBody,
            boolean targetFound) {

        static CategoryUpdateBuildResult notFound(String categoryId, String categoryType) {
            return new CategoryUpdateBuildResult(categoryId, categoryType, null, null, false);
        }

        static CategoryUpdateBuildResult built(String categoryId, String categoryType, ObjectNode current, ObjectNode mappedBody) {
            return new CategoryUpdateBuildResult(categoryId, categoryType, current, mappedBody, true);
        }
    }

    private String requireCategoryType(String value) {
        String type = requireText(value, "category_type required");
        if (!CATEGORY_TYPES.contains(type)) {
            throw new GatewayValidationException("category_type must be one of " + CATEGORY_TYPES);
        }
        return type;
    }

    /**
     * A non-array data field is a validation error here, while an unsuccessful response is an
     * upstream error.
     */
    private ArrayNode requireArrayData(JsonNode upstream) {
        JsonNode data = requireSuccessData(upstream);
        if (data instanceof ArrayNode arrayNode) {
            return arrayNode;
        }
        throw new GatewayValidationException("category list response must be an array");
    }

    /**
     * A missing success field counts as failure, and the upstream error message is extracted into
     * the thrown exception.
     */
    private JsonNode requireSuccessData(JsonNode upstream) {
        if (upstream == null || upstream.isNull()) {
            throw new UpstreamBusinessException(
                    UpstreamBusinessException.Source.ANYMETRICS,
                    "empty response from AnyMetrics");
        }
        if (!upstream.path("success").asBoolean(false)) {
            throw new UpstreamBusinessException(
                    UpstreamBusinessException.Source.ANYMETRICS,
                    CanErrorMessageExtractor.extractAnymetricsErrorMessage(upstream));
        }
        return upstream.get("data");
    }

    /**
     * Depth-first search over arrays and each object's children; the first object whose id text
     * equals categoryId is returned as a deep copy, so later edits leave the fetched tree
     * untouched.
     */
    private ObjectNode findCategoryById(JsonNode node, String categoryId) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isArray()) {
            for (JsonNode child : node) {
                ObjectNode current = findCategoryById(child, categoryId);
                if (current != null) {
                    return current;
                }
            }
            return null;
        }
        ObjectNode object = objectNode(node);
        if (object == null) {
            return null;
        }
        if (categoryId.equals(textValue(object.get("id")))) {
            return object.deepCopy();
        }
        return findCategoryById(object.get("children"), categoryId);
    }

    private void mergeTextField(ObjectNode target, String fieldName, String preferredValue, ObjectNode current) {
        if (preferredValue != null) {
            target.put(fieldName, preferredValue);
            return;
        }
        String currentValue = textValue(current.get(fieldName));
        if (currentValue != null) {
            target.put(fieldName, currentValue);
        }
    }
}
