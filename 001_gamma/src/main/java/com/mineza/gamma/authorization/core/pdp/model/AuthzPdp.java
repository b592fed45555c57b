/*
 * A stored PDP binding. Its status is set to ACTIVE when CreateAuthzPdpUseCase creates it.
 */
package com.mineza.gamma.authorization.core.pdp.model;

import java.time.Instant;

/**
 * A policy decision point: the gateway-side engine bound to {@code targetPdpId} on the gateways
 * carrying the sharding tag {@code tag}.
 */
public record AuthzPdp(
    String id,
    String name,
    String targetPdpId,
    String tag,
    String environmentId,
    String status,
    Instant createdAt,
    Instant updatedAt
) {
    /**
     * The status every new PDP is saved with.
     */
    public static final String ACTIVE = "ACTIVE";
}
