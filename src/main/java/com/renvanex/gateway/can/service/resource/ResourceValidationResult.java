/*
 * Immutable result of a resource validation: a status string plus separate error and warning issue
 * lists. Each factory fixes the status text and leaves the unused list empty.
 */
package com.renvanex.gateway.can.service.resource;

import java.util.List;

public record ResourceValidationResult(String status, List<ResourceValidationIssue> errors,
                                       List<ResourceValidationIssue> warnings) {

    public static ResourceValidationResult passed() {
        return new ResourceValidationResult("passed", List.of(), List.of());
    }

    /**
     * The given warnings list is stored as is, with no copy and no null check.
     */
    public static ResourceValidationResult passedWithWarnings(List<ResourceValidationIssue> warnings) {
        return new ResourceValidationResult("passed_with_warnings", List.of(), warnings);
    }

    public static ResourceValidationResult failed(List<ResourceValidationIssue> errors) {
        return new ResourceValidationResult("failed", errors, List.of());
    }
}
