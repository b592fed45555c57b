/*
 * Ownership transfer request in which userType and poRole must not be blank, while userId and
 * userReference are both optional here.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import jakarta.validation.constraints.NotBlank;

import org.jspecify.annotations.Nullable;

public record TransferOwnershipRequest(
        @Nullable String userId,
        @Nullable String userReference,
        @NotBlank String userType,
        @NotBlank String poRole
) {}
