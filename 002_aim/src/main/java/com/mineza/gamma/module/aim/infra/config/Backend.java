package com.mineza.gamma.module.aim.infra.config;

import org.jspecify.annotations.Nullable;

/**
 * Persistence backend a management type maps to. {@link #persistenceBackend(String)} implements the
 * mapping:
 *
 * <pre>{@code
 * jdbc  -> JDBC
 * other -> MONGO   (default)
 * }</pre>
 */
public enum Backend {
    /** Mongo repositories (the default backend). */
    MONGO,
    /** Jdbc repositories. */
    JDBC;

    /** The management type value that selects the Jdbc backend. */
    public static final String JDBC_PROP_VALUE = "jdbc";

    /**
     * Returns the backend for a management type: {@code jdbc} (ignoring case and surrounding blanks)
     * selects {@link #JDBC}; any other value, including {@code null}, defaults to {@link #MONGO}.
     */
    public static Backend persistenceBackend(@Nullable String backend) {
        // The value is lower-cased and then trimmed, so " JDBC " and "Jdbc" both select JDBC.
        // Values like "jdbc2" or "postgres" fall to MONGO.
        if (backend != null && JDBC_PROP_VALUE.equals(backend.toLowerCase().trim())) {
            return JDBC;
        }
        return MONGO;
    }
}
