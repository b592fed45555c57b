package com.mineza.gamma.authorization.core.scim.model;

import com.mineza.gamma.authorization.domain.Enums;

import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The kind of entity a SCIM resource is imported as, also used as the noun when describing
 * imported entities.
 */
public enum ScimEntityKind {
    USER,
    GROUP;

    /**
     * Falls back to USER whenever Enums.parseOr cannot match the input to a constant.
     */
    public static ScimEntityKind parseOrUser(String kind) {
        return Enums.parseOr(ScimEntityKind.class, kind, USER);
    }

    /**
     * Describes a count of this kind of entity, with the plural appended unless the count is one.
     * {@code ScimEntityKind.USER.count(3)} is {@code "3 users"}.
     */
    public String count(long count) {
        // Locale.ROOT keeps the noun the same whatever the default locale is.
        String noun = name().toLowerCase(Locale.ROOT);
        return count + " " + (count == 1 ? noun : noun + "s");
    }

    /**
     * Describes a set of imported entities by kind and by the totals for each kind, in the map's
     * iteration order. One kind reads as the plain {@link #count} form
     * ({@code "3 users"}); otherwise the total comes first with the breakdown spelled out inside
     * brackets ({@code "5 entities (3 users, 2 groups)"}).
     */
    public static String describe(Map<ScimEntityKind, Long> counts) {
        // An empty map skips this branch and reads "0 entities ()".
        if (counts.size() == 1) {
            var only = counts.entrySet().iterator().next();
            return only.getKey().count(only.getValue());
        }
        // Totals are summed over all kinds: 3 users and 2 groups give 5.
        long total = counts.values().stream().mapToLong(Long::longValue).sum();
        String breakdown = counts.entrySet().stream()
                .map(e -> e.getKey().count(e.getValue()))
                .collect(Collectors.joining(", "));
        return total + " entities (" + breakdown + ")";
    }
}
