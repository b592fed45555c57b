package com.mineza.gamma.module.esm.config;

import org.jspecify.annotations.Nullable;

/**
 * The two management-repository backends the module can run against.
 */
public enum Backend {
    MONGO,
    JDBC;

    /** Repository type value that selects the JDBC backend. */
    public static final String JDBC_PROP_VALUE = "jdbc";

    /**
     * Resolves the backend matching the management repository type: {@link #JDBC} when the value
     * is the JDBC marker ({@value #JDBC_PROP_VALUE}, case-insensitive), {@link #MONGO} otherwise.
     */
    public static Backend persistenceBackend(@Nullable String backend) {
        // Null, blank or any other value selects MONGO; case and surrounding whitespace are
        // ignored, so " JDBC " selects JDBC.
        boolean jdbc = backend != null && JDBC_PROP_VALUE.equals(backend.toLowerCase().trim());
        return jdbc ? JDBC : MONGO;
    }
}
