/*
 * Builds LIKE patterns for substring search, escaping wildcards with !.
 */
package com.mineza.gamma.module.esm.config;

/** LIKE patterns for the JDBC repositories; the SQL names {@code ESCAPE '!'}. */
public final class EsmJdbcLike {

    private EsmJdbcLike() {}

    /** {@code %query%} with the LIKE wildcards and the escape character of the query escaped. */
    public static String contains(String query) {
        // ! is doubled first so the escapes added afterwards stay single; 50%_off! becomes
        // %50!%!_off!!%.
        return "%" + query.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
    }
}
