/*
 * Finds, reads and rewrites entity references inside attribute maps. asRef is the single test for
 * whether a value is a reference; it accepts either the engine string or the one-key __entity map.
 * The other methods walk attribute values and either collect references or rebuild the values with
 * the canonical type spelling from AuthzEngineUid. Attributes named in PLAIN_TEXT are skipped at
 * the top level by canonicalization and by nested collection.
 */
package com.mineza.gamma.authorization.service;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Entity references held in attribute values. A reference is stored as the engine string
 * {@code Type::"id"}; {@code {"__entity": {"type": T, "id": I}}} is read as a reference too.
 */
public final class AuthzEntityRefAttributes {

    /**
     * Group 1 is a type path and group 2 is the id between the quotes, which may hold no quote or
     * backslash. For example, ns::User::"alice" gives type ns::User and id alice.
     */
    private static final Pattern REF = Pattern.compile("^([A-Za-z_][A-Za-z0-9_]*(?:::[A-Za-z_][A-Za-z0-9_]*)*)::\"([^\"\\\\]*)\"$");

    /** Attributes whose string values are text even when they look like references. */
    private static final Set<String> PLAIN_TEXT = Set.of("name", "displayName", "description", "title", "email");

    public record Ref(String type, String id) {
        /**
         * Produces the string form REF accepts, as long as the id holds no quote or backslash.
         */
        public String toEngineString() {
            return type + "::\"" + id + "\"";
        }
    }

    private AuthzEntityRefAttributes() {}

    public static @Nullable Ref asRef(Object value) {
        if (value instanceof String s) {
            Matcher m = REF.matcher(s);
            // A blank id, as in User::"", is not a reference.
            return m.matches() && !m.group(2).isBlank() ? new Ref(m.group(1), m.group(2)) : null;
        }
        // The map form needs exactly one key, plus a non-blank string type and id; any extra key
        // makes the value ordinary data.
        if (value instanceof Map<?, ?> map && map.size() == 1 && map.get("__entity") instanceof Map<?, ?> inner
            && inner.get("type") instanceof String type && inner.get("id") instanceof String id
            && !type.isBlank() && !id.isBlank()) {
            return new Ref(type, id);
        }
        return null;
    }

    public static boolean isPlainText(String attribute) {
        return PLAIN_TEXT.contains(attribute);
    }

    /** A copy where every reference, nested ones included, is in stored form with its canonical type. */
    public static Map<String, Object> canonicalizeRefTypes(@Nullable Map<String, Object> attributes) {
        if (attributes == null) {
            return null;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        // The plain-text check applies only to top-level keys, so a nested name value is still
        // canonicalized.
        attributes.forEach((key, value) -> out.put(key, isPlainText(key) ? value : canonical(value)));
        return out;
    }

    /** As {@link #canonicalizeRefTypes}, always returning a mutable map. */
    public static Map<String, Object> stringRefsToEntityRefs(@Nullable Map<String, Object> attributes) {
        return attributes == null ? new LinkedHashMap<>() : canonicalizeRefTypes(attributes);
    }

    /** The top-level reference attributes, as (attribute, reference) pairs, references in sets included. */
    public static List<Map.Entry<String, Ref>> refsOf(Map<String, Object> attributes) {
        List<Map.Entry<String, Ref>> out = new ArrayList<>();
        if (attributes == null) {
            return out;
        }
        attributes.forEach((key, value) -> {
            // This goes only one level into collections, and, unlike nestedRefsOf, it does not
            // skip plain-text attributes.
            if (value instanceof Collection<?> items) {
                items.forEach(item -> addRef(out, key, item));
            } else {
                addRef(out, key, value);
            }
        });
        return out;
    }

    /** Every reference at any depth of the attributes, plain-text attributes left out. */
    public static List<Ref> nestedRefsOf(Map<String, Object> attributes) {
        List<Ref> out = new ArrayList<>();
        if (attributes != null) {
            attributes.forEach((key, value) -> {
                if (!isPlainText(key)) {
                    collect(value, out);
                }
            });
        }
        return out;
    }

    private static void addRef(List<Map.Entry<String, Ref>> out, String key, Object value) {
        Ref ref = asRef(value);
        if (ref != null) {
            out.add(new AbstractMap.SimpleImmutableEntry<>(key, ref));
        }
    }

    private static void collect(Object value, List<Ref> out) {
        // A value that is itself a reference, such as an __entity map, is taken whole and not
        // descended into.
        Ref ref = asRef(value);
        if (ref != null) {
            out.add(ref);
        } else if (value instanceof Map<?, ?> map) {
            map.values().forEach(v -> collect(v, out));
        } else if (value instanceof Collection<?> items) {
            items.forEach(v -> collect(v, out));
        }
    }

    private static Object canonical(Object value) {
        Ref ref = asRef(value);
        if (ref != null) {
            // Both forms come out as the engine string, so {"__entity": {"type": "api", "id":
            // "x"}} becomes API::"x".
            return new Ref(AuthzEngineUid.canonicalType(ref.type()), ref.id()).toEngineString();
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            // Nested keys are turned into strings with String.valueOf.
            map.forEach((k, v) -> out.put(String.valueOf(k), canonical(v)));
            return out;
        }
        // Only lists are rebuilt, and as unmodifiable lists; a set or other collection is returned
        // as the same object, references inside included.
        if (value instanceof List<?> items) {
            return items.stream().map(AuthzEntityRefAttributes::canonical).toList();
        }
        return value;
    }
}
