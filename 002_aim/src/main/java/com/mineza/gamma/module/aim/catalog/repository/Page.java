package com.mineza.gamma.module.aim.catalog.repository;

import java.util.List;

/**
 * Generic paginated result.
 *
 * @param content       items on this page
 * @param pageNumber    1-based page number (echoes request)
 * @param pageElements  number of items on this page
 * @param totalElements total items matching the query across all pages
 */
public record Page<T>(List<T> content, int pageNumber, int pageElements, long totalElements) {
}
