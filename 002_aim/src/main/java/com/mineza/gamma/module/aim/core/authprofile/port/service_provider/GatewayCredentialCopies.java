package com.mineza.gamma.module.aim.core.authprofile.port.service_provider;

import java.util.UUID;

/** Whether gateways hold a copy of a credential, asked independently of the syncing capability. */
@FunctionalInterface
public interface GatewayCredentialCopies {
    /**
     * GetAuthProfileUsagesUseCase treats a RuntimeException from this as no copy held.
     */
    boolean held(String environmentId, UUID credentialId);
}
