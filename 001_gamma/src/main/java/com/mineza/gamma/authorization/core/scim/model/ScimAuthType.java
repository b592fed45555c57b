package com.mineza.gamma.authorization.core.scim.model;

import com.mineza.gamma.authorization.domain.Enums;

import org.jspecify.annotations.Nullable;

/**
 * How Authorization authenticates to an IdP when pulling its entities: a static {@code BEARER} token,
 * {@code BASIC} credentials, a {@code HEADER} scheme carried in a configurable header, or
 * {@code OAUTH2_CLIENT_CREDENTIALS}, which obtains an access token at the IdP's {@code tokenEndpoint}.
 */
public enum ScimAuthType {
    BEARER,
    BASIC,
    HEADER,
    OAUTH2_CLIENT_CREDENTIALS;

    /**
     * A persisted or submitted label as its credential shape, or BEARER when the label does not name one.
     * Lenient, unlike {@link #valueOf}.
     */
    public static ScimAuthType parseOrBearer(@Nullable String authType) {
        // Lenient: a label that names no constant yields BEARER instead of an exception.
        return Enums.parseOr(ScimAuthType.class, authType, BEARER);
    }

    /** Every scheme but {@code BEARER} needs {@code authPrincipal}. */
    public boolean needsPrincipal() {
        // BASIC, HEADER and OAUTH2_CLIENT_CREDENTIALS all need a principal; only a bearer token
        // stands alone.
        return this != BEARER;
    }

    /** Only the OAuth2 client-credentials grant needs a token endpoint. */
    public boolean needsTokenEndpoint() {
        return this == OAUTH2_CLIENT_CREDENTIALS;
    }
}
