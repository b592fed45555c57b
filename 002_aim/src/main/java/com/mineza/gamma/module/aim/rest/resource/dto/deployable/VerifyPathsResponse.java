/*
 * Returns the verification outcome as an ok flag and an optional reason, both copied unchanged
 * from the use case output.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.use_case.VerifyDeployablePathsUseCase;

import org.jspecify.annotations.Nullable;

/**
 * Result of a deployable path verification.
 */
public record VerifyPathsResponse(boolean ok, @Nullable String reason) {

    public static VerifyPathsResponse from(VerifyDeployablePathsUseCase.Output output) {
        return new VerifyPathsResponse(output.ok(), output.reason());
    }
}
