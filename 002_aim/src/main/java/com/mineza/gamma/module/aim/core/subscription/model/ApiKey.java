/*
 * Holds an API key with its revoked and paused flags; expiry and creation instant may be null.
 */
package com.mineza.gamma.module.aim.core.subscription.model;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

public record ApiKey(
        String id,
        String key,
        @Nullable Instant expireAt,
        boolean revoked,
        boolean paused,
        @Nullable Instant createdAt
) {}
