package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * An API key was paired with a provider that serves Claude models, which need a service account credential. The combination is refused
 * before the outbound call.
 */
public class ProviderCredentialPublisherIncompatibleException extends ValidationDomainException implements ProviderPreEgressRefusal {

    /**
     * There are no arguments and the type is a ProviderPreEgressRefusal: it is settled from the
     * pairing alone, before anything is sent.
     */
    public ProviderCredentialPublisherIncompatibleException() {
        super(
            "An API key can only call Google's models on Gemini Enterprise Agent Platform." +
            " Claude models need a service account credential.",
            "provider.credential.publisher_incompatible"
        );
    }
}
