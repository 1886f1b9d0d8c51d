/*
 * Turns relation create, update and delete request bodies into camelCase upstream JSON, rejecting
 * bad input with GatewayValidationException. Each build method converts the body into a
 * CanResourceRequest record through the shared objectMapper, checks required fields and copies
 * them into a new ObjectNode. Create derives a relation name and display name from the two dataset
 * names when none is given. Every mapped condition gets the operator "=".
 */
package com.renvanex.gateway.can.service.resource;

import com.renvanex.gateway.controller.dto.CanResourceRequest;
import com.renvanex.gateway.shared.exception.GatewayValidationException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class RelationBuildService extends AbstractResourceBuildService {

    /**
     * Only these two type values pass requireRelationType, and the comparison is case-sensitive.
     */
    private static final Set<String> RELATION_TYPES = Set.of("ONE_TO_ONE", "MANY_TO_ONE");
    private static final String DEFAULT_RELATION_OP = "=";
    /**
     * Matches ['dataset'/'column'] with two non-empty parts free of single quotes and line breaks;
     * group 1 is the dataset part.
     */
    private static final Pattern RELATION_EXPR_PATTERN = Pattern.compile("^\\['([^'\\r\\n]+)'/'([^'\\r\\n]+)'\\]$");

    public RelationBuildService(ObjectMapper objectMapper) {
        super(objectMapper);
    }

    /**
     * Both dataset names are required first because the default relation name and display name are
     * derived from them; a type and at least one condition are also required.
     */
    public ObjectNode buildCreate(JsonNode body) {
        CanResourceRequest.RelationCreate request = objectMapper.convertValue(
                requireObject(body), CanResourceRequest.RelationCreate.class);
        String srcDatasetName = requireText(request.srcDatasetName(), "src_dataset_name required");
        String dstDatasetName = requireText(request.dstDatasetName(), "dst_dataset_name required");

        ObjectNode mapped = objectMapper.createObjectNode();
        mapped.put("relationName", resolveRelationName(request.relationName(), srcDatasetName, dstDatasetName));
        mapped.put("relationDisplayName", resolveRelationDisplayName(
                request.relationDisplayName(), srcDatasetName, dstDatasetName));
        mapped.put("srcDatasetName", srcDatasetName);
        mapped.put("dstDatasetName", dstDatasetName);
        mapped.put("type", requireRelationType(request.type()));
        mapped.set("relationConditions", mapRelationConditions(request.relationConditions(), "relation_conditions"));
        return mapped;
    }

    public ObjectNode buildUpdate(JsonNode body) {
        CanResourceRequest.RelationUpdate request = objectMapper.convertValue(
                requireObject(body), CanResourceRequest.RelationUpdate.class);

        ObjectNode mapped = objectMapper.createObjectNode();
        // Update sends relation_id as "id", whereas delete sends it as "relationId".
        mapped.put("id", requireText(request.relationId(), "relation_id required"));
        mapped.put("srcDatasetName", requireText(request.srcDatasetName(), "src_dataset_name required"));
        mapped.put("dstDatasetName", requireText(request.dstDatasetName(), "dst_dataset_name required"));
        mapped.put("type", requireRelationType(request.type()));
        // Names are optional on update; a present value goes through requireText, and an absent
        // one is passed on as null to putTextIfPresent.
        putTextIfPresent(mapped, "relationName", request.relationName() == null ? null :
                requireText(request.relationName(), "relation_name required"));
        putTextIfPresent(mapped, "relationDisplayName", request.relationDisplayName() == null ? null :
                requireText(request.relationDisplayName(), "relation_display_name required"));
        // Conditions are optional on update, but when present the same at-least-one rule as create
        // applies.
        if (request.relationConditions() != null) {
            mapped.set("relationConditions", mapRelationConditions(request.relationConditions(), "relation_conditions"));
        }
        return mapped;
    }

    public ObjectNode buildDelete(JsonNode body) {
        CanResourceRequest.RelationDelete request = objectMapper.convertValue(
                requireObject(body), CanResourceRequest.RelationDelete.class);
        ObjectNode mapped = objectMapper.createObjectNode();
        mapped.put("relationId", requireText(request.relationId(), "relation_id required"));
        return mapped;
    }

    /**
     * A supplied name never falls back to the derived one. Example: src "orders", dst "users" and
     * no name give "rel_orders_users"; the display default is "orders -> users".
     */
    private String resolveRelationName(String preferredValue, String srcDatasetName, String dstDatasetName) {
        if (preferredValue != null) {
            return requireText(preferredValue, "relation_name required");
        }
        return "rel_" + srcDatasetName + "_" + dstDatasetName;
    }

    private String resolveRelationDisplayName(String preferredValue, String srcDatasetName, String dstDatasetName) {
        if (preferredValue != null) {
            return requireText(preferredValue, "relation_display_name required");
        }
        return srcDatasetName + " -> " + dstDatasetName;
    }

    private String requireRelationType(String value) {
        String type = requireText(value, "type required");
        if (!RELATION_TYPES.contains(type)) {
            throw new GatewayValidationException("type must be one of " + RELATION_TYPES);
        }
        return type;
    }

    /**
     * Each entry must be non-null with both expressions present and matching
     * RELATION_EXPR_PATTERN; messages name the entry, e.g. "relation_conditions[1].src_expr
     * required".
     */
    private ArrayNode mapRelationConditions(List<CanResourceRequest.RelationCondition> requestConditions, String fieldName) {
        if (requestConditions == null || requestConditions.isEmpty()) {
            throw new GatewayValidationException(fieldName + " must contain at least one condition");
        }

        ArrayNode mapped = objectMapper.createArrayNode();
        for (int i = 0; i < requestConditions.size(); i++) {
            CanResourceRequest.RelationCondition requestCondition = requestConditions.get(i);
            if (requestCondition == null) {
                throw new GatewayValidationException(fieldName + "[" + i + "] must be an object");
            }

            String srcExpr = requireText(requestCondition.srcExpr(), fieldName + "[" + i + "].src_expr required");
            String dstExpr = requireText(requestCondition.dstExpr(), fieldName + "[" + i + "].dst_expr required");
            validateRelationExpr(srcExpr, fieldName + "[" + i + "].src_expr");
            validateRelationExpr(dstExpr, fieldName + "[" + i + "].dst_expr");
            ObjectNode mappedCondition = mapped.addObject();
            mappedCondition.put("srcExpr", srcExpr);
            mappedCondition.put("dstExpr", dstExpr);
            // Only srcExpr and dstExpr are read from the request; op is always "=".
            mappedCondition.put("op", DEFAULT_RELATION_OP);
        }
        return mapped;
    }

    private void validateRelationExpr(String expr, String fieldName) {
        if (!RELATION_EXPR_PATTERN.matcher(expr).matches()) {
            throw new GatewayValidationException(fieldName + " must match ^\\\\['dataset'/'column'\\\\]$");
        }
    }
}
