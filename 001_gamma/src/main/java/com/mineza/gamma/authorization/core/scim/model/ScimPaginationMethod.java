package com.mineza.gamma.authorization.core.scim.model;

import com.mineza.gamma.authorization.domain.Enums;

import org.jspecify.annotations.Nullable;

/** A page-walking method for reading a SCIM provider's resources. */
public enum ScimPaginationMethod {
    CURSOR,
    INDEX;

    /** Parse leniently, returning {@code null} for absent or unknown input. */
    public static @Nullable ScimPaginationMethod parseOrNull(@Nullable String value) {
        // Passing null as the fallback is what makes this return null. Callers must handle it.
        return Enums.parseOr(ScimPaginationMethod.class, value, null);
    }
}
