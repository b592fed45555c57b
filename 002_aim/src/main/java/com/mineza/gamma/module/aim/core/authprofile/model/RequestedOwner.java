/*
 * Turns a request's two owner fields into at most one value. Blank text counts as absent, and a
 * request with neither field gives null rather than an empty owner.
 */
package com.mineza.gamma.module.aim.core.authprofile.model;

import org.jspecify.annotations.Nullable;

/** The owner a request names for a credential: a user id, else a reference to resolve. */
public record RequestedOwner(@Nullable String userId, @Nullable String reference) {
    /** Null when the request names no owner at all. */
    public static @Nullable RequestedOwner of(@Nullable String userId, @Nullable String reference) {
        boolean hasUser = userId != null && !userId.isBlank();
        boolean hasReference = reference != null && !reference.isBlank();
        if (!hasUser && !hasReference) {
            return null;
        }
        // A blank field is stored as null. For example, userId "  " with reference "x" gives
        // RequestedOwner(null, "x"), while two non-blank values keep both.
        return new RequestedOwner(hasUser ? userId : null, hasReference ? reference : null);
    }
}
