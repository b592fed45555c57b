package com.mineza.gamma.module.authz.config;

import org.jspecify.annotations.Nullable;

/**
 * Persistence backend of the authorization module. {@link AuthzPersistence}
 * marks a configuration with the backend it belongs to.
 */
public enum Backend {
    MONGO,
    JDBC;

    /** JDBC backend value, matched after normalization. */
    public static final String JDBC_PROP_VALUE = "jdbc";

    /**
     * Resolves the backend from the raw {@code management.type} /
     * {@code repositories.management.type} value: {@code jdbc} (trimmed,
     * case-insensitive) &rarr; JDBC, anything else including {@code null} &rarr; Mongo.
     *
     * @param managementType raw {@code management.type} value, may be {@code null}
     */
    public static Backend persistenceBackend(@Nullable String managementType) {
        if (managementType == null) {
            return MONGO;
        }

        // For example, " JDBC " and "Jdbc" both map to JDBC, while "postgres" maps to MONGO.
        String normalizedType = managementType.toLowerCase().trim();
        if (Backend.JDBC_PROP_VALUE.equals(normalizedType)) {
            return JDBC;
        }
        // Unrecognised values fall back to Mongo rather than failing startup.
        return MONGO;
    }
}
