package com.mineza.gamma.module.aim.core.provider.domain_service;

import io.gravitee.apim.core.exception.ValidationDomainException;

import java.util.regex.Pattern;

/**
 * Validation of provider slugs and names: a slug is lowercase alphanumeric
 * segments joined by single dashes, no edge dashes, at most 128 characters; a
 * name is non-blank and at most 256 characters.
 */
public final class ProviderSlugs {

    /**
     * Used with matches(), so the whole slug must fit: "gpt-4o" passes, while "gpt--4o", "-gpt"
     * and "GPT" fail.
     */
    private static final Pattern VALID = Pattern.compile("[a-z0-9]+(-[a-z0-9]+)*");
    private static final int MAX_SLUG_LENGTH = 128;
    private static final int MAX_NAME_LENGTH = 256;

    private ProviderSlugs() {}

    /** @return the trimmed slug @throws ValidationDomainException when the slug breaks the rule */
    public static String requireValid(String slug) {
        // A null slug becomes empty and then fails the pattern, since an empty string has no
        // segment.
        String trimmed = slug == null ? "" : slug.trim();
        // Length is checked on the trimmed value before the pattern, so an over-long slug always
        // gets the length message.
        if (trimmed.length() > MAX_SLUG_LENGTH) {
            throw new ValidationDomainException("Slug must be at most " + MAX_SLUG_LENGTH + " characters", "provider.slug.invalid");
        }
        if (!VALID.matcher(trimmed).matches()) {
            throw new ValidationDomainException(
                    "Provider slug [" + trimmed + "] must be lowercase alphanumerics separated by single dashes",
                    "provider.slug.invalid");
        }
        return trimmed;
    }

    /** @return the trimmed name @throws ValidationDomainException when blank or longer than 256 characters */
    public static String requireName(String name) {
        // A null name is treated as blank and gets the "required" error.
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) {
            throw new ValidationDomainException("Provider name is required", "provider.name.required");
        }
        // The limit applies after trimming, so surrounding spaces do not count toward the 256
        // characters.
        if (trimmed.length() > MAX_NAME_LENGTH) {
            throw new ValidationDomainException("Provider name must be at most " + MAX_NAME_LENGTH + " characters", "provider.name.invalid");
        }
        return trimmed;
    }
}
