package com.mineza.gamma.module.aim.core.deployable.domain_service;

import io.gravitee.apim.core.exception.ValidationDomainException;

import org.jspecify.annotations.Nullable;

/**
 * Shared JWT resolver-parameter carry-over for plan create and update. A request sending no resolver parameter
 * keeps the stored key when the signature family and resolver are unchanged.
 */
public final class JwtKeyCarryOver {

    /** The JWT fields that drive the carry-over / new-stored-key decision (shared by create + update). */
    public record JwtKey(String signature, String publicKeyResolver, @Nullable String resolverParameter) {}

    /** Carry over from {@code stored} when {@code requested}'s resolver parameter is blank; otherwise use it. */
    public static @Nullable String keyToWrite(final JwtKey requested, final JwtKey stored) {
        // Both signatures and both resolvers must be non-null, since these comparisons run before
        // the blank check.
        final boolean sameFamily = family(requested.signature()).equals(family(stored.signature()));
        final boolean sameResolver = requested.publicKeyResolver().equals(stored.publicKeyResolver());
        if (isBlank(requested.resolverParameter())) {
            // If the signature family and resolver are unchanged, carry over the stored key material;
            // otherwise keep the blank requested value.
            return sameFamily && sameResolver ? stored.resolverParameter() : requested.resolverParameter();
        }
        // Sending the stored key back while moving between HMAC and RSA is rejected; a genuinely
        // new key is accepted.
        if (
            !sameFamily && requested.resolverParameter().equals(stored.resolverParameter())
        ) {
            throw new ValidationDomainException("Changing the JWT signature family requires a new key, not the stored one.");
        }
        return requested.resolverParameter();
    }

    /** Enforce that a JWT key is present unless the resolver is GATEWAY_KEYS. */
    public static void requireKey(final String publicKeyResolver, @Nullable final String resolverParameter) {
        // A null resolver is not GATEWAY_KEYS, so it also requires a key.
        if (!"GATEWAY_KEYS".equals(publicKeyResolver) && isBlank(resolverParameter)) {
            throw new ValidationDomainException(
                "JWT plan with JWKS_URL or GIVEN_KEY resolver requires a non-blank 'resolverParameter'."
            );
        }
    }

    /**
     * Any signature not starting with "HMAC_" counts as RSA, e.g. "HMAC_HS256" → HMAC, otherwise
     * RSA.
     */
    private static String family(final String signature) {
        return signature.startsWith("HMAC_") ? "HMAC" : "RSA";
    }

    private static boolean isBlank(@Nullable final String value) {
        return value == null || value.isBlank();
    }

    private JwtKeyCarryOver() {}
}
