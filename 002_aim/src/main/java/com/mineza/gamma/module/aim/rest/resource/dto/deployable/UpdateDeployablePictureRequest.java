/*
 * Request carrying a new picture value, which must not be blank.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import jakarta.validation.constraints.NotBlank;

public record UpdateDeployablePictureRequest(@NotBlank String picture) {}
