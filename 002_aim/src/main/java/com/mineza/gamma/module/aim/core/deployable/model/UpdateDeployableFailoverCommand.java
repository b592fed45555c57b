/*
 * The input that replaces a deployable's failover settings. It sets retry and failure thresholds
 * and durations, and may add an optional failure condition.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import org.jspecify.annotations.Nullable;

public interface UpdateDeployableFailoverCommand {
    boolean enabled();

    int maxRetries();

    long slowCallDuration();

    long openStateDuration();

    int maxFailures();

    boolean perSubscription();

    @Nullable String failureCondition();

    boolean forceNextEndpointOnFailure();
}
