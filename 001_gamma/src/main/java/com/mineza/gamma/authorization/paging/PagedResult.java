/*
 * Immutable page of results plus its filtered total.
 */
package com.mineza.gamma.authorization.paging;

import java.util.List;

/** One page of results and the total count of the filtered set. */
public record PagedResult<T>(List<T> data, long total, int page, int perPage) {
    public PagedResult {
        // List.copyOf makes an unmodifiable copy and throws on a null list or a null element.
        data = List.copyOf(data);
    }
}
