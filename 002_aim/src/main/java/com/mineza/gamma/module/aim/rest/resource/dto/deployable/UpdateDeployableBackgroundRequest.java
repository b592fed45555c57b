/*
 * Request carrying a new background value, which must not be blank.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import jakarta.validation.constraints.NotBlank;

public record UpdateDeployableBackgroundRequest(@NotBlank String background) {}
