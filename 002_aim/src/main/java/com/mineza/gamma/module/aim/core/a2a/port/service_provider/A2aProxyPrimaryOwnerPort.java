package com.mineza.gamma.module.aim.core.a2a.port.service_provider;

import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyDetail;

import java.util.Optional;

/** Resolves the primary owner of a single A2A proxy. */
public interface A2aProxyPrimaryOwnerPort {
    /**
     * Empty when no primary owner is resolved, and callers must handle that case.
     */
    Optional<A2aProxyDetail.PrimaryOwner> findPrimaryOwner(String organizationId, String a2aProxyId);
}
