/*
 * Builds catalog entity identifiers of the form kind.slug and picks the slug to store on create
 * and update. A caller's explicit id wins. Otherwise an update keeps the existing slug, and a name
 * is turned into a slug as a last resort. A child's slug is prefixed with its parent's slug unless
 * it already carries that prefix.
 */
package com.mineza.gamma.module.aim.core.shared;

import io.gravitee.gamma.definition.entityid.EntityId;
import io.gravitee.gamma.definition.entityid.EntitySlug;

public final class CatalogEntityId {

    private CatalogEntityId() {}

    public static String qualify(String kind, String slug) {
        if (slug == null) {
            return null;
        }
        var candidate = kind + "." + slug;
        if (EntityId.isValid(candidate)) {
            return candidate;
        }
        // When kind.slug is not valid, the slug is converted instead; if conversion yields null,
        // the invalid candidate is returned unchanged.
        var safe = EntitySlug.toSlug(slug);
        return safe == null ? candidate : kind + "." + safe;
    }

    public static String slugForCreate(String kind, String explicitEntityId, String fallbackName) {
        if (explicitEntityId == null) {
            return EntitySlug.toSlug(fallbackName);
        }
        return localSlug(kind, explicitEntityId);
    }

    public static String slugForUpdate(
        String kind,
        String explicitEntityId,
        String existingSlug,
        String fallbackName
    ) {
        if (explicitEntityId != null) {
            return localSlug(kind, explicitEntityId);
        }
        return existingSlug != null ? existingSlug : EntitySlug.toSlug(fallbackName);
    }

    // A child slug is scoped under its parent slug (`<parent>.<child>`). A slug that
    // already is, or already extends, the parent's is kept as-is.
    public static String childSlugForCreate(
        String kind,
        String parentSlug,
        String explicitEntityId,
        String fallbackName
    ) {
        return scopeUnderParent(parentSlug, slugForCreate(kind, explicitEntityId, fallbackName));
    }

    public static String childSlugForUpdate(
        String kind,
        String parentSlug,
        String explicitEntityId,
        String existingSlug,
        String fallbackName
    ) {
        if (explicitEntityId != null) {
            return scopeUnderParent(parentSlug, localSlug(kind, explicitEntityId));
        }
        // An existing slug is kept exactly as stored and is not rescoped under the parent.
        return existingSlug != null
            ? existingSlug
            : scopeUnderParent(parentSlug, EntitySlug.toSlug(fallbackName));
    }

    private static String scopeUnderParent(String parentSlug, String slug) {
        if (slug == null || parentSlug == null) {
            return slug;
        }
        // With parent "a", the slug "a.b" stays "a.b" and "b" becomes "a.b"; the dot in the check
        // keeps "ab" from counting as already scoped.
        if (slug.equals(parentSlug) || slug.startsWith(parentSlug + ".")) {
            return slug;
        }
        return parentSlug + "." + slug;
    }

    private static String localSlug(String kind, String explicitEntityId) {
        var typedPrefix = kind + ".";
        // An explicit id already typed with this kind, such as "x.y" for kind "x", yields "y" when
        // valid; any other id is converted to a slug whole.
        if (explicitEntityId.startsWith(typedPrefix) && EntityId.isValid(explicitEntityId)) {
            return explicitEntityId.substring(typedPrefix.length());
        }
        return EntitySlug.toSlug(explicitEntityId);
    }
}
