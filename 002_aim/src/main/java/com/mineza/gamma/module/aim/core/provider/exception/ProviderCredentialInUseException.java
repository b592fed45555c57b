package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

import java.util.UUID;

/**
 * The credential of a provider cannot be changed while LLM proxies use the provider.
 */
public class ProviderCredentialInUseException extends ValidationDomainException {

    /**
     * Only the provider ID is carried. Unlike the other in-use refusals, this message names no
     * proxies.
     */
    public ProviderCredentialInUseException(UUID providerId) {
        super(
            "The credential of provider [" +
            providerId +
            "] cannot be changed while LLM proxies use it. Remove it from those proxies first.",
            "provider.credential.in_use"
        );
    }
}
