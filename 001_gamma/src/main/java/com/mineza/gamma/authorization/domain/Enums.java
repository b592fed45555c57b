/*
 * Turns a stored or typed string into an enum constant, giving a fallback instead of throwing for
 * unknown text.
 */
package com.mineza.gamma.authorization.domain;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/** Lenient enum parsing for stored or user values. */
public final class Enums {

    private Enums() {}

    /** The constant named {@code raw} (trimmed, any case), or {@code fallback} when it is null or unknown. */
    public static <E extends Enum<E>> E parseOr(Class<E> type, @Nullable String raw, E fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            // Locale.ROOT keeps upper-casing independent of the default locale, so " open " finds
            // OPEN everywhere.
            return Enum.valueOf(type, raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return fallback;
        }
    }
}
