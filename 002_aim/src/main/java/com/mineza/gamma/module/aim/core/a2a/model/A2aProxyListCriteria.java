/*
 * Optional list filters for A2A proxies. requiresSearch is true only for non-blank query text or a
 * set status, so a blank query with no status behaves like empty().
 */
package com.mineza.gamma.module.aim.core.a2a.model;

import org.jspecify.annotations.Nullable;

public record A2aProxyListCriteria(@Nullable String query, @Nullable A2aStatus status) {

    public static A2aProxyListCriteria empty() {
        return new A2aProxyListCriteria(null, null);
    }

    public boolean hasTextQuery() {
        return query != null && !query.isBlank();
    }

    public boolean hasStatusFilter() {
        return status != null;
    }

    public boolean requiresSearch() {
        return hasTextQuery() || hasStatusFilter();
    }
}
