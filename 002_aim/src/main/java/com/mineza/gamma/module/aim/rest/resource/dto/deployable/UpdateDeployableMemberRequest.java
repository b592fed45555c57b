/*
 * Member update carrying a new role name, which must not be blank.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import jakarta.validation.constraints.NotBlank;

public record UpdateDeployableMemberRequest(@NotBlank String roleName) {}
