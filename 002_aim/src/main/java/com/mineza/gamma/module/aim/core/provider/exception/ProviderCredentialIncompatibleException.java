/*
 * Refuses a credential whose strategy the provider's connection does not accept. The message names
 * every accepted strategy so the user can pick one.
 */
package com.mineza.gamma.module.aim.core.provider.exception;

import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileStrategy;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;

import io.gravitee.apim.core.exception.ValidationDomainException;

import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The credential's type does not match what the provider accepts. The refusal names the accepted types.
 */
public class ProviderCredentialIncompatibleException extends ValidationDomainException {

    public ProviderCredentialIncompatibleException(
        AuthProfileStrategy strategy,
        ProviderConnection connection,
        Set<AuthProfileStrategy> accepted
    ) {
        // The accepted set is sorted by the enum's natural (declaration) order before joining, so
        // the wording does not depend on Set iteration order. With API_KEY declared before BEARER,
        // {BEARER, API_KEY} reads "use an API key or a bearer token".
        super(
            "This credential type (" +
            labelOf(strategy) +
            ") can't be used with " +
            connection.displayName() +
            ": use " +
            accepted.stream().sorted(Comparator.naturalOrder()).map(ProviderCredentialIncompatibleException::labelOf).collect(Collectors.joining(" or ")) +
            ".",
            "provider.credential.incompatible"
        );
    }

    /**
     * Lower-case labels that fit mid-sentence, unlike the capitalized public labelOf of the
     * exchange-unsupported refusal.
     */
    private static String labelOf(AuthProfileStrategy strategy) {
        return switch (strategy) {
            case API_KEY -> "an API key";
            case BEARER -> "a bearer token";
            case BASIC -> "a username and password";
            case OAUTH2 -> "an OAuth2 client";
            case SERVICE_ACCOUNT -> "a service account";
        };
    }
}
