package com.mineza.gamma.module.aim.core.authprofile.model;

import java.time.Instant;
import java.util.UUID;
import org.jspecify.annotations.Nullable;

/** What a consumer records about the credential it uses; no secret. */
public record AuthProfileRef(
    UUID id,
    String environmentId,
    String name,
    AuthProfileStrategy strategy,
    @Nullable AuthProfileOrigin origin,
    @Nullable Instant expiresAt,
    @Nullable String serviceId
) {}
