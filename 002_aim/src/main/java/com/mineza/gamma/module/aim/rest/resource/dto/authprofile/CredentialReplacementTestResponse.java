package com.mineza.gamma.module.aim.rest.resource.dto.authprofile;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Outcome of a dry-run credential test against a provider.
 */
public record CredentialReplacementTestResponse(
        UUID providerId,
        String providerName,
        boolean passed,
        @Nullable String code,
        @Nullable String message,
        long elapsedMillis,
        boolean tested) {}
