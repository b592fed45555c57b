package com.mineza.gamma.authorization.core.scim.model;

import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * What a run listing is narrowed by. Each axis is {@code null} when absent.
 */
public record ScimSyncRunFilter(@Nullable Collection<String> connectionIds,
                                @Nullable Collection<ScimSyncStatus> statuses) {

    public ScimSyncRunFilter {
        // Defensive copies of the caller's collections.
        connectionIds = connectionIds != null ? List.copyOf(connectionIds) : null;
        statuses = statuses != null ? List.copyOf(statuses) : null;
    }

    /** The filter which narrows on nothing. */
    public static ScimSyncRunFilter none() {
        return new ScimSyncRunFilter(null, null);
    }

    public boolean hasConnectionIds() {
        // An empty collection narrows on nothing, just like null.
        return connectionIds != null && !connectionIds.isEmpty();
    }

    public boolean hasStatuses() {
        return statuses != null && !statuses.isEmpty();
    }
}
