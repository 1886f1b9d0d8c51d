/*
 * Maps each category kind to the type string written to the category_type column and used in
 * queries, and maps such a string back to the kind.
 */
package com.renvanex.gateway.category.model;

public enum ResourceCategoryType {
    METRIC("CATEGORY_METRIC"),
    DIMENSION("CATEGORY_DIMENSION"),
    DATASET("CATEGORY_DATASET");

    private final String canType;

    ResourceCategoryType(String canType) {
        this.canType = canType;
    }

    public String canType() {
        return canType;
    }

    /**
     * Scans the three constants; a string with no exact, case-sensitive match, including null,
     * throws IllegalArgumentException, so an unknown stored value fails row mapping.
     */
    public static ResourceCategoryType fromCanType(String canType) {
        for (ResourceCategoryType value : values()) {
            if (value.canType.equals(canType)) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown resource category type: " + canType);
    }
}
