package com.mineza.gamma.authorization.core.scim.model;

import java.time.Duration;

import lombok.Builder;

/**
 * Holder of the SCIM import settings.
 */
@Builder(toBuilder = true)
public record ScimConfigValues(
    boolean allowLocalAddress,
    boolean allowPrivateAddress,
    Duration tokenTimeout,
    Duration probeTimeout,
    Duration syncTimeout,
    int retryMaxAttempts,
    Duration retryInitialBackoff,
    Duration retryMaxBackoff,
    int pageSize,
    int batchSize,
    int maxEntities,
    int reportRetention,
    Duration deadline,
    Duration fullInterval,
    Duration schedulerTick,
    Duration schedulerBackoff,
    Duration schedulerBackoffCap,
    int maxConcurrentSyncs,
    boolean schedulerEnabled,
    Duration discoveryRefresh
) {}
