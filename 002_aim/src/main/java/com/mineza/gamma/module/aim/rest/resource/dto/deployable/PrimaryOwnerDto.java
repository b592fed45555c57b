package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import org.jspecify.annotations.Nullable;

/**
 * Primary owner of a deployable. {@code displayName} and {@code type} are optional.
 */
public record PrimaryOwnerDto(
        String id,
        @Nullable String displayName,
        @Nullable String type) {}
