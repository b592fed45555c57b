package com.mineza.gamma.module.aim.rest.resource.dto.identity;

import java.util.List;

/**
 * Generic page of items with its page number, page size and a long total.
 */
public record PageResponse<T>(List<T> items, int page, int perPage, long total) {}
