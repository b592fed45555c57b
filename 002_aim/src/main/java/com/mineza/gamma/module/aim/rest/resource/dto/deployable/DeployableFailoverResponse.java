/*
 * Exposes a deployable's failover settings (retries, slow-call and open-state durations, failure
 * limit, per-subscription flag and failure condition) as a flat response record.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.FailoverConfiguration;

import org.jspecify.annotations.Nullable;

public record DeployableFailoverResponse(
        boolean enabled,
        int maxRetries,
        long slowCallDuration,
        long openStateDuration,
        int maxFailures,
        boolean perSubscription,
        @Nullable String failureCondition,
        boolean forceNextEndpointOnFailure) {

    /**
     * Maps fields by position; the two long durations sit side by side, so reordering either side
     * would swap them without a compile error. failureCondition may be null.
     */
    public static DeployableFailoverResponse from(FailoverConfiguration failover) {
        return new DeployableFailoverResponse(
                failover.enabled(), failover.maxRetries(),
                failover.slowCallDuration(), failover.openStateDuration(),
                failover.maxFailures(), failover.perSubscription(),
                failover.failureCondition(), failover.forceNextEndpointOnFailure());
    }
}
