/*
 * Builds the validation error raised when a SCIM connection's authentication settings lack what
 * their type needs, or when its stored credential must be supplied again. Callers choose the case
 * by calling a static factory, which fixes the message. Every instance, whichever factory made it,
 * reports status 400 and the code ScimAuthCredentialInvalid through the AuthzHttpError overrides.
 */
package com.mineza.gamma.authorization.core.scim.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;
import com.mineza.gamma.authorization.core.scim.model.ScimAuthType;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * An authentication setup that lacks the data its type needs, or a credential that has to be
 * supplied again.
 */
public class ScimAuthCredentialInvalidException extends ValidationDomainException implements AuthzHttpError {

    public ScimAuthCredentialInvalidException(String message) {
        super(message);
    }

    public static ScimAuthCredentialInvalidException principalRequired(ScimAuthType authType) {
        // The switch expression has no default, so it must cover every ScimAuthType constant, and
        // a new constant fails compilation here until it gets a message. HEADER and BEARER share
        // the header-name message. A null authType throws NullPointerException before any
        // exception is built.
        String message =
            switch (authType) {
                case BASIC -> "Basic authentication needs a username";
                case HEADER, BEARER -> "A custom header needs a header name";
                case OAUTH2_CLIENT_CREDENTIALS -> "OAuth2 client credentials need a client id";
            };
        return new ScimAuthCredentialInvalidException(message);
    }

    public static ScimAuthCredentialInvalidException tokenEndpointRequired() {
        return new ScimAuthCredentialInvalidException("OAuth2 client credentials need a token endpoint");
    }

    public static ScimAuthCredentialInvalidException credentialNeededForNewAuthType() {
        return new ScimAuthCredentialInvalidException(
            "Changing the authentication type needs the credential supplied again"
        );
    }

    /**
     * The stored secret is an OAuth2 client secret while the connection now uses another
     * authentication type.
     */
    public static ScimAuthCredentialInvalidException oauth2SecretUnderAnotherAuthType(ScimAuthType authType) {
        // The type is joined by string concatenation, so its toString text appears in the message.
        return new ScimAuthCredentialInvalidException(
            "The stored secret is an OAuth2 client secret, but the connection now uses " +
            authType +
            "; supply the credential again"
        );
    }

    @Override
    public int getHttpStatusCode() {
        return 400;
    }

    @Override
    public String getErrorCode() {
        return "ScimAuthCredentialInvalid";
    }
}
