/*
 * Optional deployment label of at most 32 characters; a null label passes, because the size check
 * skips null.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import jakarta.validation.constraints.Size;

import org.jspecify.annotations.Nullable;

public record CreateDeploymentRequest(
        @Size(max = 32) @Nullable String deploymentLabel) {
}
