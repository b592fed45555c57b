package com.mineza.gamma.module.aim.rest.resource.dto.identity;

import org.jspecify.annotations.Nullable;

/**
 * Identity provider summary in which only the id is non-null.
 */
public record IdentityProviderResponse(String id, @Nullable String name, @Nullable String type) {}
