package com.mineza.gamma.module.aim.core.mcp_server.domain_service;

import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * Shared allocator for a server's child-entity slugs, collision-suffixed with a short hash.
 * The caller decides whether existing children may keep their slug and how a child is
 * identified across snapshots.
 */
final class ChildSlugs {

    /**
     * One definition once allocated against the previous live state: {@code kept} is the
     * previous child for the same identity (null for a child new to this snapshot) and
     * {@code slug} its settled slug.
     */
    record Allocated<T, C>(T definition, @Nullable C kept, @Nullable String slug) {}

    private ChildSlugs() {}

    /**
     * Settles one slug per distinct definition. Each stored child matched by identity is removed
     * from the caller's map, so whatever remains in it afterwards was not matched by any
     * definition. A child keeps its stored slug only when keepSlugs is set and that slug is
     * non-null; otherwise a new slug is minted.
     */
    static <T, C> List<Allocated<T, C>> allocate(
        String serverSlug,
        String kind,
        List<T> definitions,
        Function<T, @Nullable String> name,
        Function<T, @Nullable String> identity,
        Map<String, C> stored,
        Function<C, @Nullable String> storedSlug,
        boolean keepSlugs
    ) {
        // A snapshot may list the same entity twice: keep the first.
        Set<String> seenIdentities = new HashSet<>();
        List<T> distinct = new ArrayList<>();
        for (T def : definitions) {
            String key = identity.apply(def);
            // A null identity cannot be compared, so such definitions are never dropped as
            // duplicates and never match a stored child.
            if (key == null || seenIdentities.add(key)) {
                distinct.add(def);
            }
        }

        // A child kept under its stored slug must not be taken by a sibling's re-minted
        // auto-slug.
        List<@Nullable C> keptChildren = new ArrayList<>(distinct.size());
        Set<String> reserved = new HashSet<>();
        Map<String, Integer> slugCounts = new HashMap<>();
        for (T def : distinct) {
            String key = identity.apply(def);
            // Removing rather than reading means a stored child is claimed by at most one
            // definition.
            C kept = key == null ? null : stored.remove(key);
            keptChildren.add(kept);
            if (kept != null) {
                String slug = keepSlugs ? storedSlug.apply(kept) : null;
                if (slug != null) {
                    reserved.add(slug);
                }
            }
            // Every distinct definition counts toward its base, including ones that will keep a
            // stored slug. So a new sibling sharing that base still gets a hash suffix.
            String base = baseSlug(serverSlug, kind, name.apply(def));
            if (base != null) {
                slugCounts.merge(base, 1, Integer::sum);
            }
        }

        List<Allocated<T, C>> allocated = new ArrayList<>(distinct.size());
        for (int i = 0; i < distinct.size(); i++) {
            T def = distinct.get(i);
            C kept = keptChildren.get(i);
            String keptSlug = kept != null && keepSlugs ? storedSlug.apply(kept) : null;
            String slug = keptSlug != null
                ? keptSlug
                : mint(serverSlug, kind, def, name, identity, slugCounts, reserved);
            allocated.add(new Allocated<>(def, kept, slug));
        }
        return allocated;
    }

    /**
     * Auto-generated slug: namespaced and kind-prefixed, with a short identity hash when two
     * of this snapshot's children (or a kept child) would otherwise share one.
     */
    private static <T> @Nullable String mint(
        String serverSlug,
        String kind,
        T def,
        Function<T, @Nullable String> name,
        Function<T, @Nullable String> identity,
        Map<String, Integer> slugCounts,
        Set<String> reserved
    ) {
        String slug = baseSlug(serverSlug, kind, name.apply(def));
        // A shared base gets a suffix. For example, two tools named alike under one server both
        // receive "base-" plus 8 hex digits.
        if (slug != null && (slugCounts.get(slug) > 1 || reserved.contains(slug))) {
            // The identity is preferred as the hash key so the suffix stays stable across
            // snapshots. Without an identity, the name (or "null") is hashed.
            slug = slug + "-" + shortHash(Objects.requireNonNullElse(identity.apply(def), name.apply(def) + ""));
        }
        return slug;
    }

    private static @Nullable String baseSlug(String serverSlug, String kind, @Nullable String name) {
        return CatalogEntityId.childSlugForCreate(kind, serverSlug, null, name);
    }

    /** First 4 bytes of SHA-256, hex. */
    private static String shortHash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            // Four digest bytes give 8 lowercase hex characters.
            return HexFormat.of().formatHex(digest, 0, 4);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is guaranteed by every JVM spec.
            throw new IllegalStateException("SHA-256 is required on every JVM", e);
        }
    }
}
