/*
 * Pagination metadata echoing the clamped page and perPage from the parameters, plus the total
 * count.
 */
package com.mineza.gamma.module.aim.catalog.rest.pagination;

public record PaginationInfo(int page, int perPage, long totalCount) {
	public static PaginationInfo compute(long totalElements, PaginationParam params) {
		return new PaginationInfo(params.getPage(), params.getPerPage(), totalElements);
	}
}
