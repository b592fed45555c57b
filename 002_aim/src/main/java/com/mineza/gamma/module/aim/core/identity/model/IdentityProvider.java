/*
 * Identity provider known to a domain; only id is required.
 */
package com.mineza.gamma.module.aim.core.identity.model;

import org.jspecify.annotations.Nullable;

    public record IdentityProvider(
            String id,
            @Nullable String name,
            @Nullable String type
    ) {}
