package com.mineza.gamma.authorization.core.scim.model;

import com.mineza.gamma.authorization.domain.Enums;

import org.jspecify.annotations.Nullable;

/**
 * How capability discovery resolved for the recorded fingerprint.
 */
public enum ScimDiscoveryOutcome {
    /**
     * Renaming a constant can make previously stored values read back as FAILED.
     */
    DISCOVERED,
    AUTHENTICATION_REQUIRED,
    FALLBACK,
    FAILED;

    /**
     * Tolerant read: a value that does not parse falls back to {@link #FAILED}.
     */
    public static ScimDiscoveryOutcome parseOrFailed(@Nullable String value) {
        return Enums.parseOr(ScimDiscoveryOutcome.class, value, FAILED);
    }
}
