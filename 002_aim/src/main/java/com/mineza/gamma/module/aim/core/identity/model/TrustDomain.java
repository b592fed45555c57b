/*
 * Trust domain entry; its name, bundle source and JWKS URL may all be absent.
 */
package com.mineza.gamma.module.aim.core.identity.model;

import org.jspecify.annotations.Nullable;

    public record TrustDomain(
            String id,
            @Nullable String name,
            @Nullable String bundleSource,
            @Nullable String jwksUrl
    ) {}
