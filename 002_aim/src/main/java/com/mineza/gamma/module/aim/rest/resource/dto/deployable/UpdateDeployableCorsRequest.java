/*
 * CORS settings for a deployable, used directly as the update command. The four lists must be
 * present but may be empty. maxAge accepts -1 or any larger value, so -2 is rejected.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableCorsCommand;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.util.List;

public record UpdateDeployableCorsRequest(
        boolean enabled,
        @NotNull List<String> allowOrigin,
        @NotNull List<String> allowMethods,
        @NotNull List<String> allowHeaders,
        @NotNull List<String> exposeHeaders,
        boolean allowCredentials,
        boolean runPolicies,
        @Min(-1) int maxAge,
        boolean allowPrivateNetwork,
        boolean rejectNullByte) implements UpdateDeployableCorsCommand {}
