/*
 * Holds one API key for responses, with its pause and revoke flags.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import org.jspecify.annotations.Nullable;

public record ApiKeyResponse(String id, String key, @Nullable String expireAt, boolean revoked, boolean paused, @Nullable String createdAt) {}
