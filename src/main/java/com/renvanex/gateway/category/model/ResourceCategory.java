/*
 * Row model for one stored category of one type for one tenant, with its raw JSON and sync time.
 */
package com.renvanex.gateway.category.model;

public record ResourceCategory(
        String tenantId,
        ResourceCategoryType categoryType,
        String categoryId,
        String name,
        String parentId,
        Integer sortOrder,
        String rawJson,
        long syncedAt
) {
}
