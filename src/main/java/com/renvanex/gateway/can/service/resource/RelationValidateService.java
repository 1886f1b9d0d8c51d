/*
 * Checks mapped relation bodies against the tenant's dataset index before they are sent upstream.
 * Create and update share one path: both dataset names must be keys of the index, and the dataset
 * part of each condition's srcExpr and dstExpr must equal the matching dataset name. Issues carry
 * no item index because each call validates a single relation. Delete always passes.
 */
package com.renvanex.gateway.can.service.resource;

import com.renvanex.gateway.can.service.DatasetCacheService;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class RelationValidateService {
    private static final String CODE_REFERENCE_NOT_FOUND = "REFERENCE_NOT_FOUND";
    /**
     * Used when an expression's dataset part differs from the relation's own dataset name.
     */
    private static final String CODE_REFERENCE_MISMATCH = "REFERENCE_MISMATCH";
    /**
     * Same pattern as the build step; group 1 is the dataset part.
     */
    private static final Pattern RELATION_EXPR_PATTERN = Pattern.compile("^\\['([^'\\r\\n]+)'/'([^'\\r\\n]+)'\\]$");

    private final DatasetCacheService datasetCacheService;

    public RelationValidateService(DatasetCacheService datasetCacheService) {
        this.datasetCacheService = datasetCacheService;
    }

    public ResourceValidationResult validateCreate(TenantConfig tenant, ObjectNode item) {
        return validateUpsert(tenant, item, true);
    }

    public ResourceValidationResult validateUpdate(TenantConfig tenant, ObjectNode item) {
        return validateUpsert(tenant, item, false);
    }

    /**
     * The item is not inspected.
     */
    public ResourceValidationResult validateDelete(ObjectNode item) {
        return ResourceValidationResult.passed();
    }

    /**
     * The index is loaded before any check, even when both names are blank; blank names skip both
     * the existence and the token checks.
     */
    private ResourceValidationResult validateUpsert(TenantConfig tenant, ObjectNode item, boolean create) {
        DatasetCacheService.DatasetExactIndex index = loadFreshDatasetIndex(tenant);
        List<ResourceValidationIssue> errors = new ArrayList<>();
        String srcDatasetName = canonical(item.path("srcDatasetName").asText(null));
        String dstDatasetName = canonical(item.path("dstDatasetName").asText(null));

        if (srcDatasetName != null && !index.byName().containsKey(srcDatasetName)) {
            errors.add(issue(CODE_REFERENCE_NOT_FOUND,
                    "src_dataset_name not found: " + srcDatasetName, "src_dataset_name"));
        }
        if (dstDatasetName != null && !index.byName().containsKey(dstDatasetName)) {
            errors.add(issue(CODE_REFERENCE_NOT_FOUND,
                    "dst_dataset_name not found: " + dstDatasetName, "dst_dataset_name"));
        }

        // A relationConditions value that is not an array counts as absent, which throws on create
        // and skips the condition checks on update.
        ArrayNode relationConditions = item.has("relationConditions") ? array(item.get("relationConditions")) : null;
        if (relationConditions != null) {
            validateRelationConditions(relationConditions, srcDatasetName, dstDatasetName, errors);
        } else if (create) {
            // RelationBuildService already mapped create body to relationConditions.
            throw new IllegalStateException("relation create must include relationConditions after build");
        }

        return errors.isEmpty() ? ResourceValidationResult.passed() : ResourceValidationResult.failed(errors);
    }

    private void validateRelationConditions(ArrayNode relationConditions,
                                            String srcDatasetName,
                                            String dstDatasetName,
                                            List<ResourceValidationIssue> errors) {
        for (int i = 0; i < relationConditions.size(); i++) {
            // Entries that are not objects are skipped without an issue.
            ObjectNode condition = relationConditions.get(i) instanceof ObjectNode object ? object : null;
            if (condition == null) {
                continue;
            }
            validateExprDatasetToken(condition.path("srcExpr").asText(null), srcDatasetName,
                    "src_expr", "relation_conditions[" + i + "].src_expr dataset token must match src_dataset_name", errors);
            validateExprDatasetToken(condition.path("dstExpr").asText(null), dstDatasetName,
                    "dst_expr", "relation_conditions[" + i + "].dst_expr dataset token must match dst_dataset_name", errors);
        }
    }

    private void validateExprDatasetToken(String expr,
                                          String expectedDatasetName,
                                          String field,
                                          String messagePrefix,
                                          List<ResourceValidationIssue> errors) {
        // A missing expression or dataset name, or an expression not matching the pattern, is not
        // reported here. Example: src "orders" with "['order'/'id']" gives REFERENCE_MISMATCH
        // "expected orders, actual order".
        if (expr == null || expectedDatasetName == null) {
            return;
        }
        Matcher matcher = RELATION_EXPR_PATTERN.matcher(expr);
        if (!matcher.matches()) {
            return;
        }
        // A whitespace-only dataset part becomes null here and is then reported as a mismatch with
        // "actual null".
        String actualDatasetName = canonical(matcher.group(1));
        if (!expectedDatasetName.equals(actualDatasetName)) {
            errors.add(issue(CODE_REFERENCE_MISMATCH,
                    messagePrefix + ": expected " + expectedDatasetName + ", actual " + actualDatasetName, field));
        }
    }

    private DatasetCacheService.DatasetExactIndex loadFreshDatasetIndex(TenantConfig tenant) {
        return datasetCacheService.loadExactIndexFromList(tenant);
    }

    private ResourceValidationIssue issue(String code, String message, String field) {
        return new ResourceValidationIssue(code, message, field, null);
    }

    /**
     * Returns null for any node that is not an array.
     */
    private ArrayNode array(JsonNode node) {
        return node instanceof ArrayNode array ? array : null;
    }

    private String canonical(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
