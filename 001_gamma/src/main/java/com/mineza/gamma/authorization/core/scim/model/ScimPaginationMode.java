package com.mineza.gamma.authorization.core.scim.model;

import com.mineza.gamma.authorization.domain.Enums;

import org.jspecify.annotations.Nullable;

/**
 * How a SCIM sync walks the provider's resources. {@code AUTO} leaves the choice to the
 * provider's advertised {@link ScimPaginationCapabilities}; an explicit value forces that method.
 */
public enum ScimPaginationMode {
    AUTO,
    INDEX,
    CURSOR;

    /** Parse leniently — anything unknown or unset means {@link #INDEX}. */
    public static ScimPaginationMode parseOrIndex(@Nullable String value) {
        // This differs from orDefault: an unparsable string gives INDEX, but a null mode gives
        // AUTO.
        return Enums.parseOr(ScimPaginationMode.class, value, INDEX);
    }

    /** The given mode, or {@link #AUTO} when none is given. */
    public static ScimPaginationMode orDefault(@Nullable ScimPaginationMode mode) {
        // Only null maps to AUTO. An explicit INDEX or CURSOR is kept.
        return mode == null ? AUTO : mode;
    }
}
