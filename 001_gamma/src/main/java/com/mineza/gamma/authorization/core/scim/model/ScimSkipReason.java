/*
 * Lists the reasons an import can skip a resource, and parses a stored reason leniently.
 */
package com.mineza.gamma.authorization.core.scim.model;

import com.mineza.gamma.authorization.domain.Enums;

import org.jspecify.annotations.Nullable;

/** Why a resource was skipped during an import. */
public enum ScimSkipReason {
    OWNED_BY_OTHER_SOURCE,
    INACTIVE,
    INVALID_ID,
    DUPLICATE_ID,
    TYPE_CONFLICT,
    CYCLE;

    /**
     * Input that Enums.parseOr cannot match to a constant is read as INVALID_ID.
     */
    public static ScimSkipReason parseOrInvalidId(@Nullable String reason) {
        return Enums.parseOr(ScimSkipReason.class, reason, INVALID_ID);
    }
}
