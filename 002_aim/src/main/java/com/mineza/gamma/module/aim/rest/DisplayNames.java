/*
 * Derives the name a user may be shown under from the user entity. It sanitizes the HTML, trims
 * the result, and drops it when nothing is left or when it only repeats the user's id.
 */
package com.mineza.gamma.module.aim.rest;

import io.gravitee.rest.api.model.UserEntity;
import io.gravitee.rest.api.sanitizer.HtmlSanitizer;
import org.jspecify.annotations.Nullable;

/** The name a user shows of themselves. */
public final class DisplayNames {

    private DisplayNames() {}

    /** The sanitized, trimmed display name; null when it is missing, blank or just the user id. */
    public static @Nullable String showable(UserEntity user) {
        String name = user.getDisplayName();
        if (name == null) {
            return null;
        }
        String sanitized = HtmlSanitizer.sanitize(name);
        // A null result from the sanitizer is treated like an empty name, so it ends up as null
        // below.
        String trimmed = sanitized == null ? "" : sanitized.trim();
        // The id comparison runs on the trimmed text. For example, a display name " u1 " for the
        // user with id u1 also yields null.
        return trimmed.isEmpty() || trimmed.equals(user.getId()) ? null : trimmed;
    }
}
