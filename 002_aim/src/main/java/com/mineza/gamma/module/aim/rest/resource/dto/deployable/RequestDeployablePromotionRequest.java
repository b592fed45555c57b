/*
 * Promotion request naming the target environment by a non-blank cockpit id.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import jakarta.validation.constraints.NotBlank;

public record RequestDeployablePromotionRequest(@NotBlank String targetEnvCockpitId) {}
