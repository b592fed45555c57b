/*
 * Failover settings of a deployable.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import org.jspecify.annotations.Nullable;

public record FailoverConfiguration(
    boolean enabled,
    int maxRetries,
    long slowCallDuration,
    long openStateDuration,
    int maxFailures,
    boolean perSubscription,
    @Nullable String failureCondition,
    boolean forceNextEndpointOnFailure
) {
    public static FailoverConfiguration disabled() {
        // Disabled but still filled with values: 2 retries, 2000 slow-call duration, 10000
        // open-state duration, 5 failures, per subscription, no condition.
        return new FailoverConfiguration(false, 2, 2000, 10000, 5, true, null, false);
    }
}
