package com.mineza.gamma.module.aim.rest.resource.dto.identity;

import org.jspecify.annotations.Nullable;

/**
 * Trust domain summary in which only the id is non-null.
 */
public record TrustDomainResponse(String id, @Nullable String name, @Nullable String bundleSource, @Nullable String jwksUrl) {}
