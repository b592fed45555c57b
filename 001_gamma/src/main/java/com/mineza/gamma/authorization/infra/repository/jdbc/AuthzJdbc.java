/*
 * Static helpers used by the JDBC repositories; the class cannot be instantiated.
 */
package com.mineza.gamma.authorization.infra.repository.jdbc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.Collections;

/** Shared JDBC helpers: the JSON mapper for JSON text columns, and IN-list placeholders. */
public final class AuthzJdbc {

    /**
     * JavaTimeModule lets java.time values round-trip through JSON columns, and the configured
     * mapper is shared across threads.
     */
    public static final ObjectMapper JSON = new ObjectMapper().registerModule(new JavaTimeModule());

    private AuthzJdbc() {}

    /** {@code placeholders(3)} gives {@code "?, ?, ?"}. */
    public static String placeholders(int count) {
        // A count of 0 gives an empty string.
        return String.join(", ", Collections.nCopies(count, "?"));
    }
}
