/*
 * Builds the JSON envelope: ok sets success true with an optional data value, and error sets
 * success false with null data.
 */
package com.renvanex.gateway.shared;

/**
 * Common JSON envelope: {@code {"success":…,"message":…,"data":…}}.
 */
public record ApiResponse<T>(boolean success, String message, T data) {

    public static <T> ApiResponse<T> ok(String message, T data) {
        return new ApiResponse<>(true, message, data);
    }

    public static <T> ApiResponse<T> ok(String message) {
        return new ApiResponse<>(true, message, null);
    }

    public static <T> ApiResponse<T> error(String message) {
        return new ApiResponse<>(false, message, null);
    }
}
