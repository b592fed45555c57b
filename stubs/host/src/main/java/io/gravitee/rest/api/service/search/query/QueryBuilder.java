// Stand-in for the host's type: builds an API search (text query, field filters, excluded filters, sort).
package io.gravitee.rest.api.service.search.query;

import io.gravitee.rest.api.model.common.Sortable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class QueryBuilder<T> {

    private String query;
    private final Map<String, Collection<?>> filters = new LinkedHashMap<>();
    private final Map<String, Collection<?>> excludedFilters = new LinkedHashMap<>();
    private Sortable sort;

    private QueryBuilder() {}

    /**
     * The class argument is ignored in this stub, whereas the host's builder keeps it as the root
     * type of the query it builds.
     */
    public static <T> QueryBuilder<T> create(Class<T> type) {
        return new QueryBuilder<>();
    }

    public QueryBuilder<T> setQuery(String query) {
        this.query = query;
        return this;
    }

    public QueryBuilder<T> addFilter(String field, Collection<?> values) {
        filters.put(field, values);
        return this;
    }

    public QueryBuilder<T> addExcludedFilter(String field, Collection<?> values) {
        excludedFilters.put(field, values);
        return this;
    }

    public QueryBuilder<T> setSort(Sortable sort) {
        this.sort = sort;
        return this;
    }

    public String getQuery() {
        return query;
    }

    public Map<String, Collection<?>> getFilters() {
        return filters;
    }

    public Map<String, Collection<?>> getExcludedFilters() {
        return excludedFilters;
    }

    public Sortable getSort() {
        return sort;
    }
}
