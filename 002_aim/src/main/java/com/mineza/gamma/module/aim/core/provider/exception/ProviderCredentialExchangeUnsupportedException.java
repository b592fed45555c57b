/*
 * Builds the validation refusal raised when a credential's strategy cannot yet test the connection
 * or list models. The message starts with a per-strategy label from the public labelOf, under the
 * code provider.credential.exchange_unsupported.
 */
package com.mineza.gamma.module.aim.core.provider.exception;

import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileStrategy;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * The credential's strategy cannot yet be used to test the connection or to list models.
 */
public class ProviderCredentialExchangeUnsupportedException extends ValidationDomainException {

    public ProviderCredentialExchangeUnsupportedException(AuthProfileStrategy strategy) {
        super(
            labelOf(strategy) +
            " cannot test the connection or list models yet. Add the models by hand or from the registry.",
            "provider.credential.exchange_unsupported"
        );
    }

    /**
     * Gives capitalized labels that open with an article, so they can start a sentence. A null
     * strategy throws NullPointerException from the switch, so the constructor needs a non-null
     * one.
     */
    public static String labelOf(AuthProfileStrategy strategy) {
        return switch (strategy) {
            case OAUTH2 -> "An OAuth2 credential";
            case SERVICE_ACCOUNT -> "A service account credential";
            case API_KEY -> "An API key credential";
            case BEARER -> "A Bearer token credential";
            case BASIC -> "A Basic auth credential";
        };
    }
}
