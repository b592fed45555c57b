package com.mineza.gamma.authorization.core.scim.model;

import com.mineza.gamma.authorization.domain.Enums;

import org.jspecify.annotations.Nullable;

/**
 * What a sync populates: users, groups, or both.
 */
public enum ScimSyncScope {

    USERS,
    GROUPS,
    BOTH;

    /**
     * Parses the scope, falling back to {@link #BOTH}.
     */
    public static ScimSyncScope parseOrBoth(@Nullable String raw) {
        // With BOTH as the fallback, a scope that cannot be read populates users and groups.
        return Enums.parseOr(ScimSyncScope.class, raw, BOTH);
    }
}
