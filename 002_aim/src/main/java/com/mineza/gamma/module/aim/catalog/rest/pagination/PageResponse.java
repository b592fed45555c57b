/*
 * Wraps one page of results with pagination info. Page and perPage come from the clamped request
 * parameters, and the total comes from the page's element count.
 */
package com.mineza.gamma.module.aim.catalog.rest.pagination;

import com.mineza.gamma.module.aim.catalog.repository.Page;

import java.util.List;
import java.util.function.Function;

public record PageResponse<T>(List<T> data, PaginationInfo pagination) {
	public static <T> PageResponse<T> of(Page<T> page, PaginationParam params) {
		return new PageResponse<>(page.content(), new PaginationInfo(params.getPage(), params.getPerPage(), page.totalElements()));
	}

	/**
	 * Maps each element in order, for example entity to DTO, and collects the results with toList,
	 * which yields an unmodifiable list.
	 */
	public static <S, T> PageResponse<T> of(Page<S> page, PaginationParam params, Function<S, T> mapper) {
		var data = page.content().stream().map(mapper).toList();
		return new PageResponse<>(data, new PaginationInfo(params.getPage(), params.getPerPage(), page.totalElements()));
	}
}
