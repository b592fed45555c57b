/*
 * Builds LIKE patterns that match the given text literally.
 */
package com.mineza.gamma.authorization.infra.repository.jdbc;

/** LIKE patterns with {@code %}, {@code _} and {@code !} escaped by {@code !} (use {@code ESCAPE '!'}). */
public final class AuthzJdbcLike {

    private AuthzJdbcLike() {}

    public static String startsWith(String value) {
        return escape(value) + "%";
    }

    public static String endsWith(String value) {
        return "%" + escape(value);
    }

    public static String contains(String value) {
        return "%" + escape(value) + "%";
    }

    private static String escape(String value) {
        // "!" is doubled first so the escapes added next are not escaped again: "50%_!" becomes
        // "50!%!_!!".
        return value.replace("!", "!!").replace("%", "!%").replace("_", "!_");
    }
}
