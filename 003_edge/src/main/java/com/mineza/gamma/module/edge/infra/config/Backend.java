/*
 * Persistence backends the edge module can store its configuration in, with a parser that turns
 * the property text into a backend.
 */
package com.mineza.gamma.module.edge.infra.config;

public enum Backend {
    MONGO,
    JDBC;

    /** Valeur de {@code repositories.management.type} désignant le backend JDBC. */
    public static final String JDBC_PROP_VALUE = "jdbc";

    /**
     * Matching ignores case and surrounding spaces: " JDBC " gives JDBC, while null, "mongodb" or
     * any other text gives MONGO.
     */
    public static Backend persistenceBackend(final String backend) {
        if (backend != null && JDBC_PROP_VALUE.equals(backend.toLowerCase().trim())) {
            return JDBC;
        }
        return MONGO;
    }

}
