/*
 * Request body that pairs a user id with a role name; validation rejects a null, empty or
 * whitespace-only value for either.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import jakarta.validation.constraints.NotBlank;

public record AddDeployableMemberRequest(
        @NotBlank String userId,
        @NotBlank String roleName) {
}
