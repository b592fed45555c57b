/*
 * Escapes user text so it matches literally inside SQL LIKE patterns that declare '!' as the
 * escape character.
 */
package com.mineza.gamma.module.aim.infra.repository.jdbc;

/** LIKE patterns for the JDBC repositories; the SQL names {@code ESCAPE '!'}. */
public final class AimJdbcLike {

    private AimJdbcLike() {}

    /** {@code prefix%} with the LIKE wildcards and the escape character of the prefix escaped. */
    public static String startsWith(String prefix) {
        return escape(prefix) + "%";
    }

    /** {@code %query%} with the LIKE wildcards and the escape character of the query escaped. */
    public static String contains(String query) {
        return "%" + escape(query) + "%";
    }

    private static String escape(String text) {
        // '!' must be doubled first, otherwise the '!' added before '%' and '_' would be escaped
        // again; for example 50%_a! becomes 50!%!_a!!.
        return text.replace("!", "!!").replace("%", "!%").replace("_", "!_");
    }
}
