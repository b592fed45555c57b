/*
 * Builds the canonical entity id for a policy, checks whether an id has that shape, and picks an
 * unused numbered variant when a base id clashes.
 */
package com.mineza.gamma.authorization.domain;

import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/** The entity id a policy answers to: {@code policy.<slug>}, the slug taken from its name at creation. */
public final class AuthzPolicyEntityId {

    public static final String PREFIX = "policy.";
    private static final Pattern CANONICAL = Pattern.compile("^policy\\.[a-z0-9_-]+$");

    private AuthzPolicyEntityId() {}

    /** {@code of("Read Docs!", id)} gives {@code policy.read-docs}; a name with no usable letter falls back to the id. */
    public static String of(String name, String id) {
        String slug = slug(name);
        if (slug.isEmpty()) {
            slug = slug(id);
        }
        // A slug only holds a-z, 0-9, _ and - and is never empty here, so the result always passes
        // isCanonical. With both name and id unusable, the result is policy.policy.
        return PREFIX + (slug.isEmpty() ? "policy" : slug);
    }

    public static boolean isCanonical(@Nullable String entityId) {
        return entityId != null && CANONICAL.matcher(entityId).matches();
    }

    /** {@code base} when free, else {@code base-2}, {@code base-3}, ... */
    public static String firstFree(String base, Predicate<String> taken) {
        String candidate = base;
        // Numbering starts at 2 and rises until taken rejects the candidate.
        for (int n = 2; taken.test(candidate); n++) {
            candidate = base + "-" + n;
        }
        return candidate;
    }

    private static String slug(@Nullable String value) {
        if (value == null) {
            return "";
        }
        // Lowercases, turns each run of other characters into one hyphen, then trims hyphens at
        // both ends: "  A__b  " becomes "a__b".
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]+", "-").replaceAll("^-+|-+$", "");
    }
}
