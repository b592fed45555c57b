package com.mineza.gamma.authorization.core.scim.model;

import com.mineza.gamma.authorization.domain.Enums;

import org.jspecify.annotations.Nullable;

/** How a resource-importing run walked the provider: in full or incrementally. */
public enum ScimSyncMode {
    FULL,
    INCREMENTAL;

    public static @Nullable ScimSyncMode parseOrNull(@Nullable String mode) {
        // Unlike the other parsers, this one has no default mode. Unmatched input gives null.
        return Enums.parseOr(ScimSyncMode.class, mode, null);
    }
}
