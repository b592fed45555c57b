package com.mineza.gamma.authorization.core.scim.model;

import com.mineza.gamma.authorization.domain.Enums;

import org.jspecify.annotations.Nullable;

/** What a run executed: importing resources, or purging what was imported. */
public enum ScimRunKind {
    SYNC,
    PURGE;

    public static ScimRunKind parseOrSync(@Nullable String kind) {
        // Anything Enums.parseOr cannot match reads as SYNC.
        return Enums.parseOr(ScimRunKind.class, kind, SYNC);
    }
}
