/*
 * Generic page wrapper: one page of items plus the total count and a next-page flag.
 */
package com.renvanex.gateway.controller.mgmt.dto;

import java.util.List;

public record PagedResponse<T>(
    int total,
    int pageNumber,
    int pageSize,
    boolean hasNext,
    List<T> items) {}
