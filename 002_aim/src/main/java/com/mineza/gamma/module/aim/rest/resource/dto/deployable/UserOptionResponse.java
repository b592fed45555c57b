/*
 * Exposes a user choice to clients by copying the id, display name and optional email straight
 * from UserOption.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.UserOption;

import org.jspecify.annotations.Nullable;

/**
 * Output DTO for {@link UserOption}.
 */
public record UserOptionResponse(String id, String displayName, @Nullable String email) {

    public static UserOptionResponse from(UserOption user) {
        return new UserOptionResponse(user.id(), user.displayName(), user.email());
    }
}
