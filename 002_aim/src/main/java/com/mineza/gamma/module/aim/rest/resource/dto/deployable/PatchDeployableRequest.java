/*
 * Request body that sets whether a deployable is started.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import jakarta.validation.constraints.NotNull;

public record PatchDeployableRequest(@NotNull Boolean started) {}
