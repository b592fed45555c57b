/*
 * Paged response envelope that maps a page's items and derives the item and page counts.
 */
package com.mineza.gamma.authorization.rest.dto;

import com.mineza.gamma.authorization.paging.PagedResult;

import java.util.List;
import java.util.function.Function;

public record PagedResponseDto<T>(List<T> data, Pagination pagination) {

    public record Pagination(int page, int perPage, int pageItemsCount, long pageCount, long totalCount) {}

    public static <S, T> PagedResponseDto<T> from(PagedResult<S> page, Function<S, T> mapper) {
        List<T> data = page.data().stream().map(mapper).toList();
        // The page count is the total rounded up by perPage: total 45 with perPage 20 gives (45 +
        // 19) / 20 = 3, and total 0 gives 0. perPage must be positive.
        long pageCount = (page.total() + page.perPage() - 1) / page.perPage();
        return new PagedResponseDto<>(data, new Pagination(page.page(), page.perPage(), data.size(), pageCount, page.total()));
    }
}
