package com.mineza.gamma.module.aim.core.llm.model;

import org.jspecify.annotations.Nullable;

/**
 * List query for LLM proxies: restrict by name ({@code query}) and status, and sort.
 */
public record LlmProxyListCriteria(
    @Nullable String query,
    @Nullable LlmStatus status,
    @Nullable LlmProxyListSort sort
) {

    /** No query, status or sort. */
    public static LlmProxyListCriteria empty() {
        return new LlmProxyListCriteria(null, null, null);
    }

    /** The sort applied, defaulting to {@code NAME ASC}. */
    public LlmProxyListSort resolvedSort() {
        // A null sort falls back to NAME ascending.
        return sort != null ? sort : LlmProxyListSort.defaultSort();
    }

    /** {@code true} when a non-blank name query is present. */
    public boolean hasTextQuery() {
        // A query of only whitespace, such as "  ", counts as no query, so it does not filter by
        // name.
        return query != null && !query.isBlank();
    }
}
