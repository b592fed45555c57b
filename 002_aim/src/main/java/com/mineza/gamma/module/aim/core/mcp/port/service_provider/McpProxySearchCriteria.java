package com.mineza.gamma.module.aim.core.mcp.port.service_provider;

import com.mineza.gamma.module.aim.core.mcp.model.McpProxyListSort;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.model.McpStatus;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/** Search criteria for {@link McpProxySearchPort#search} + the sort to apply. */
public record McpProxySearchCriteria(
    @Nullable String query,
    @Nullable Set<String> ids,
    @Nullable McpStatus status,
    @Nullable McpProxyMode mode,
    Set<String> studioIds,
    McpProxyListSort sort
) {
    /** Plain criteria: no mode, no studio ids, default sort. */
    public McpProxySearchCriteria(
        @Nullable String query,
        @Nullable Set<String> ids,
        @Nullable McpStatus status
    ) {
        // The mode stays null and the studio ids become an empty set rather than null, since the
        // package is null-marked and only the first four components are nullable.
        this(query, ids, status, null, Set.of(), McpProxyListSort.defaultSort());
    }

    /** Plain criteria with an explicit sort. */
    public McpProxySearchCriteria(
        @Nullable String query,
        @Nullable Set<String> ids,
        @Nullable McpStatus status,
        McpProxyListSort sort
    ) {
        // Same defaults as the three-argument form; only the sort is supplied by the caller.
        this(query, ids, status, null, Set.of(), sort);
    }
}
