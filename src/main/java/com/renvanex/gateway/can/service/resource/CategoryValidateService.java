/*
 * Checks category create, update and delete bodies against a snapshot of the tenant's category
 * tree, fetched from the upstream service on every call and indexed by id, by name and by parent.
 * Rule violations are collected as issues and returned in a failed result, while upstream errors
 * and malformed list responses are thrown. Create checks name uniqueness and that the parent and
 * front references exist. Update also rejects references into the category's own subtree. Delete
 * only requires the target to exist and then passes with a warning.
 */
package com.renvanex.gateway.can.service.resource;

import com.renvanex.gateway.can.client.CanErrorMessageExtractor;
import com.renvanex.gateway.can.client.CanResourceClient;
import com.renvanex.gateway.shared.exception.UpstreamBusinessException;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class CategoryValidateService {

    private static final String CODE_NAME_CONFLICT = "NAME_CONFLICT";
    private static final String CODE_TARGET_NOT_FOUND = "TARGET_NOT_FOUND";
    private static final String CODE_REFERENCE_NOT_FOUND = "REFERENCE_NOT_FOUND";
    private static final String CODE_FRONT_EQUALS_PARENT = "FRONT_EQUALS_PARENT";
    private static final String CODE_PARENT_IN_SUBTREE = "PARENT_IN_SUBTREE";
    private static final String CODE_FRONT_IN_SUBTREE = "FRONT_IN_SUBTREE";
    private static final String CODE_RESOURCE_MOVE_ON_DELETE = "RESOURCE_MOVE_ON_DELETE";
    /**
     * User-facing warning attached to every delete that passes.
     */
    private static final String DELETE_WARNING = "该类目下的资源将移动到 [未分类] 类目";

    private final CanResourceClient canResourceClient;

    public CategoryValidateService(CanResourceClient canResourceClient) {
        this.canResourceClient = canResourceClient;
    }

    public ResourceValidationResult validateCreate(TenantConfig tenant, String authTypeOverride, String authValueOverride, ObjectNode item) {
        CategorySnapshot snapshot = loadSnapshot(tenant, text(item.get("categoryType")), authTypeOverride, authValueOverride);
        List<ResourceValidationIssue> errors = new ArrayList<>();
        // A null currentId means any existing category with this name is a conflict.
        validateNameUniqueness(snapshot, null, text(item.get("name")), errors);
        validateReferences(snapshot, null, text(item.get("parentId")), text(item.get("frontId")), errors);
        return errors.isEmpty() ? ResourceValidationResult.passed() : ResourceValidationResult.failed(errors);
    }

    /**
     * Takes the result from CategoryBuildService and reloads the list, so the target is checked
     * again against this newer snapshot.
     */
    public ResourceValidationResult validateUpdate(TenantConfig tenant, String authTypeOverride, String authValueOverride, CategoryBuildService.CategoryUpdateBuildResult result) {
        if (!result.targetFound()) {
            return ResourceValidationResult.failed(List.of(issue(CODE_TARGET_NOT_FOUND, "category_id not found: " + result.categoryId(), "category_id")));
        }
        CategorySnapshot snapshot = loadSnapshot(tenant, result.categoryType(), authTypeOverride, authValueOverride);
        CategoryNode current = snapshot.byId().get(result.categoryId());
        if (current == null) {
            return ResourceValidationResult.failed(List.of(issue(CODE_TARGET_NOT_FOUND, "category_id not found: " + result.categoryId(), "category_id")));
        }
        ObjectNode item = result.mappedBody();
        List<ResourceValidationIssue> errors = new ArrayList<>();
        validateNameUniqueness(snapshot, current.id(), text(item.get("name")), errors);
        validateReferences(snapshot, current.id(), text(item.get("parentId")), text(item.get("frontId")), errors);
        return errors.isEmpty() ? ResourceValidationResult.passed() : ResourceValidationResult.failed(errors);
    }

    public ResourceValidationResult validateDelete(TenantConfig tenant, String authTypeOverride, String authValueOverride, ObjectNode item) {
        CategorySnapshot snapshot = loadSnapshot(tenant, text(item.get("categoryType")), authTypeOverride, authValueOverride);
        String categoryId = text(item.get("id"));
        // Existence is the only rule checked for delete.
        if (!snapshot.byId().containsKey(categoryId)) {
            return ResourceValidationResult.failed(List.of(issue(CODE_TARGET_NOT_FOUND, "category_id not found: " + categoryId, "category_id")));
        }
        return ResourceValidationResult.passedWithWarnings(List.of(new ResourceValidationIssue(CODE_RESOURCE_MOVE_ON_DELETE, DELETE_WARNING, null, null)));
    }

    private void validateNameUniqueness(CategorySnapshot snapshot, String currentId, String categoryName, List<ResourceValidationIssue> errors) {
        if (categoryName == null) {
            return;
        }
        // Names are compared after trimming and case-sensitively.
        Set<String> owners = snapshot.idsByName().getOrDefault(categoryName, Set.of());
        if (owners.isEmpty()) {
            return;
        }
        // An update may keep its own name: owners {A} with currentId A passes, but owners {A, B}
        // fails even for A, since the name is already shared.
        if (currentId != null && owners.size() == 1 && owners.contains(currentId)) {
            return;
        }
        errors.add(issue(CODE_NAME_CONFLICT, "category_name already exists: " + categoryName, "category_name"));
    }

    /**
     * All checks run and each failure adds its own issue, so one request can return several
     * errors, such as an unknown parent together with front_id equal to parent_id.
     */
    private void validateReferences(CategorySnapshot snapshot, String currentId, String parentId, String frontId, List<ResourceValidationIssue> errors) {
        if (parentId != null && !snapshot.byId().containsKey(parentId)) {
            errors.add(issue(CODE_REFERENCE_NOT_FOUND, "parent_id not found: " + parentId, "parent_id"));
        }
        if (frontId != null && !snapshot.byId().containsKey(frontId)) {
            errors.add(issue(CODE_REFERENCE_NOT_FOUND, "front_id not found: " + frontId, "front_id"));
        }
        if (frontId != null && parentId != null && frontId.equals(parentId)) {
            errors.add(issue(CODE_FRONT_EQUALS_PARENT, "front_id cannot equal parent_id", "front_id"));
        }
        // Subtree checks need an existing category, so they run only for updates.
        if (currentId == null) {
            return;
        }
        if (parentId != null && isInSubtree(snapshot, currentId, parentId)) {
            errors.add(issue(CODE_PARENT_IN_SUBTREE, "parent_id cannot reference current category or its subtree: " + parentId, "parent_id"));
        }
        if (frontId != null && isInSubtree(snapshot, currentId, frontId)) {
            errors.add(issue(CODE_FRONT_IN_SUBTREE, "front_id cannot reference current category or its subtree: " + frontId, "front_id"));
        }
    }

    /**
     * Breadth-first walk from rootId through childrenByParent that starts with rootId itself, so a
     * category naming itself as parent is caught. With A having child B and B having child C,
     * rootId A and candidate C returns true.
     */
    private boolean isInSubtree(CategorySnapshot snapshot, String rootId, String candidateId) {
        if (rootId == null || candidateId == null) {
            return false;
        }
        Deque<String> queue = new ArrayDeque<>();
        queue.add(rootId);
        while (!queue.isEmpty()) {
            String currentId = queue.removeFirst();
            if (candidateId.equals(currentId)) {
                return true;
            }
            for (String childId : snapshot.childrenByParent().getOrDefault(currentId, List.of())) {
                queue.addLast(childId);
            }
        }
        return false;
    }

    private CategorySnapshot loadSnapshot(TenantConfig tenant, String categoryType, String authTypeOverride, String authValueOverride) {
        JsonNode upstream = canResourceClient.getAnymetrics(tenant, "/category/list", Map.of("categoryType", categoryType), authTypeOverride, authValueOverride);
        JsonNode data = requireSuccessData(upstream);
        // Unlike the build service, a non-array data field is reported here as an upstream error.
        ArrayNode rows = data instanceof ArrayNode arrayNode ? arrayNode : null;
        if (rows == null) {
            throw new UpstreamBusinessException(UpstreamBusinessException.Source.ANYMETRICS, "category list response must be an array");
        }
        Map<String, CategoryNode> byId = new LinkedHashMap<>();
        Map<String, Set<String>> idsByName = new LinkedHashMap<>();
        Map<String, List<String>> childrenByParent = new LinkedHashMap<>();
        // Top-level rows start with no inferred parent, and LinkedHashMap keeps the upstream
        // order.
        collectNodes(rows, null, byId, idsByName, childrenByParent);
        return new CategorySnapshot(byId, idsByName, childrenByParent);
    }

    private void collectNodes(
            JsonNode node,
            String inferredParentId,
            Map<String, CategoryNode> byId,
            Map<String, Set<String>> idsByName,
            Map<String, List<String>> childrenByParent) {
        if (node == null || node.isNull()) {
            return;
        }
        if (node.isArray()) {
            for (JsonNode child : node) {
                collectNodes(child, inferredParentId, byId, idsByName, childrenByParent);
            }
            return;
        }
        if (!(node instanceof ObjectNode objectNode)) {
            return;
        }
        String id = text(objectNode.get("id"));
        String name = text(objectNode.get("name"));
        String parentId = text(objectNode.get("parentId"));
        // An explicit parentId wins; otherwise the parent is the object this node is nested under,
        // so a child listed under id 10 without a parentId is indexed with parent 10.
        if (parentId == null) {
            parentId = inferredParentId;
        }
        // Objects without an id are not indexed, and their children are walked with no inferred
        // parent.
        if (id != null) {
            // A repeated id replaces the earlier byId entry.
            byId.put(id, new CategoryNode(id, name, parentId));
            if (name != null) {
                idsByName.computeIfAbsent(name, ignored -> new LinkedHashSet<>()).add(id);
            }
            if (parentId != null) {
                childrenByParent.computeIfAbsent(parentId, ignored -> new ArrayList<>()).add(id);
            }
        }
        collectNodes(objectNode.get("children"), id, byId, idsByName, childrenByParent);
    }

    private JsonNode requireSuccessData(JsonNode upstream) {
        if (upstream == null || upstream.isNull()) {
            throw new UpstreamBusinessException(UpstreamBusinessException.Source.ANYMETRICS, "empty response from AnyMetrics");
        }
        if (!upstream.path("success").asBoolean(false)) {
            throw new UpstreamBusinessException(UpstreamBusinessException.Source.ANYMETRICS, CanErrorMessageExtractor.extractAnymetricsErrorMessage(upstream));
        }
        return upstream.get("data");
    }

    /**
     * Issues built here leave the fourth component null, as does the delete warning, which also
     * sets no field.
     */
    private ResourceValidationIssue issue(String code, String message, String field) {
        return new ResourceValidationIssue(code, message, field, null);
    }

    /**
     * Unlike the base build helper, this trims text and maps blank to null, so "  " is treated as
     * absent.
     */
    private String text(JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }
        String trimmed = node.asText().trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private record CategoryNode(String id, String name, String parentId) {}

    /**
     * byId drives the existence checks, idsByName the uniqueness check and childrenByParent the
     * subtree walk.
     */
    private record CategorySnapshot(
            Map<String, CategoryNode> byId,
            Map<String, Set<String>> idsByName,
            Map<String, List<String>> childrenByParent) {}
}
