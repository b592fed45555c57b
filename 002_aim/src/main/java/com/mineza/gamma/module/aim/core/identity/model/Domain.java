/*
 * Identity-management domain with a required id; name and hrid may be null.
 */
package com.mineza.gamma.module.aim.core.identity.model;

import org.jspecify.annotations.Nullable;

    public record Domain(
            String id,
            @Nullable String name,
            @Nullable String hrid
    ) {}
