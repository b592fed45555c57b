/*
 * Holds the decrypted credential for a run. Each factory sets the type and fills only the fields
 * that auth type uses, leaving the others null.
 */
package com.mineza.gamma.authorization.core.scim.model;

import org.jspecify.annotations.Nullable;

/**
 * A decrypted, run-time SCIM credential. The {@link #secret()} is a Bearer token, Basic password,
 * custom-header value, or OAuth2 client secret depending on {@link #type()}.
 */
public record ScimCredential(
        ScimAuthType type,
        @Nullable String principal,
        @Nullable String valuePrefix,
        String secret,
        @Nullable String tokenEndpoint,
        @Nullable String tokenScope) {

    public static ScimCredential bearer(String secret) {
        return new ScimCredential(ScimAuthType.BEARER, null, null, secret, null, null);
    }

    public static ScimCredential basic(String username, String secret) {
        return new ScimCredential(ScimAuthType.BASIC, username, null, secret, null, null);
    }

    /**
     * The header name is stored as the principal, and the optional prefix as valuePrefix.
     */
    public static ScimCredential header(String headerName, @Nullable String valuePrefix, String secret) {
        return new ScimCredential(ScimAuthType.HEADER, headerName, valuePrefix, secret, null, null);
    }

    /**
     * The client id becomes the principal and the client secret the secret. The token endpoint and
     * scope are set only for this type.
     */
    public static ScimCredential oauth2(
            String tokenEndpoint, String clientId, String clientSecret, @Nullable String tokenScope) {
        return new ScimCredential(
                ScimAuthType.OAUTH2_CLIENT_CREDENTIALS, clientId, null, clientSecret, tokenEndpoint, tokenScope);
    }
}
