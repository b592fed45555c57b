/*
 * Signals a credential already past its expiry. The message echoes the profile id and the expiry
 * instant in Instant's ISO-8601 text form, under the code provider.credential.expired.
 */
package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

import java.time.Instant;
import java.util.UUID;

/**
 * A credential whose {@code expiresAt} has already passed.
 */
public class ProviderCredentialExpiredException extends ValidationDomainException {

    public ProviderCredentialExpiredException(UUID authProfileId, Instant expiresAt) {
        super("Credential [" + authProfileId + "] expired at " + expiresAt, "provider.credential.expired");
    }
}
