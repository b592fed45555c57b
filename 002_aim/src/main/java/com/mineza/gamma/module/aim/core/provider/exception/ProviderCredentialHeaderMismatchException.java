package com.mineza.gamma.module.aim.core.provider.exception;

import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * A header-sent credential stores its key under a header other than the one the service reads it from; the pair is refused before the
 * outbound call.
 */
public class ProviderCredentialHeaderMismatchException extends ValidationDomainException implements ProviderPreEgressRefusal {

    /**
     * requiredApiKeyHeader() appears twice: once to state the mismatch and once as the exact
     * header name the user should set.
     */
    public ProviderCredentialHeaderMismatchException(ProviderConnection connection, String actualHeader) {
        super(
            capitalized(connection.displayName()) +
            " reads the API key from the [" + connection.requiredApiKeyHeader() + "] header, but this credential"
            + " stores it under [" + actualHeader + "]. Set the credential's header name to "
            + connection.requiredApiKeyHeader() + ".",
            "provider.credential.header_mismatch"
        );
    }

    /**
     * An empty name is returned unchanged, because charAt(0) would throw on it. Only the first
     * char is upper-cased, so "service" becomes "Service".
     */
    private static String capitalized(String name) {
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
