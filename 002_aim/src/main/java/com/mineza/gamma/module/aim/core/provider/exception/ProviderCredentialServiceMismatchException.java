package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

import java.util.UUID;

/**
 * A credential bound to a service cannot be used by a provider of another type.
 */
public class ProviderCredentialServiceMismatchException extends ValidationDomainException {

    /**
     * Both the bound service ID and the provider's type are named, so the user can tell which side
     * to change.
     */
    public ProviderCredentialServiceMismatchException(UUID authProfileId, String boundServiceId, String serviceType) {
        super(
            "Credential [" +
            authProfileId +
            "] is bound to service [" +
            boundServiceId +
            "], which a [" +
            serviceType +
            "] provider cannot use",
            "provider.credential.service_mismatch"
        );
    }
}
