/*
 * Failover settings used directly as the update command: maxRetries and maxFailures must be at
 * least 1, both durations at least 0, and failureCondition may be null.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableFailoverCommand;

import jakarta.validation.constraints.Min;

import org.jspecify.annotations.Nullable;

public record UpdateDeployableFailoverRequest(
        boolean enabled,
        @Min(1) int maxRetries,
        @Min(0) long slowCallDuration,
        @Min(0) long openStateDuration,
        @Min(1) int maxFailures,
        boolean perSubscription,
        @Nullable String failureCondition,
        boolean forceNextEndpointOnFailure) implements UpdateDeployableFailoverCommand {}
