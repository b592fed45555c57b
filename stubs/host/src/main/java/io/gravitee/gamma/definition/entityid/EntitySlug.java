// Stand-in for the host's type: turns a name into an entity slug.
package io.gravitee.gamma.definition.entityid;

import java.text.Normalizer;
import java.util.Locale;

/** A slug is lower-case letters, digits and dashes, in segments joined by dots. */
public final class EntitySlug {

    private EntitySlug() {}

    /** The slug of a name, or null when nothing of it is left. */
    public static String toSlug(String name) {
        if (name == null) {
            return null;
        }
        String plain = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
        String slug = plain
            .replaceAll("[^a-z0-9.]+", "-")
            .replaceAll("-*\\.-*", ".")
            .replaceAll("\\.{2,}", ".")
            .replaceAll("^[-.]+|[-.]+$", "");
        return slug.isEmpty() ? null : slug;
    }

    public static boolean isValid(String slug) {
        return slug != null && slug.matches("[a-z0-9]+(-[a-z0-9]+)*(\\.[a-z0-9]+(-[a-z0-9]+)*)*");
    }
}
