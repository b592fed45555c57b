package com.mineza.gamma.module.aim.core.provider.exception;

import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileOrigin;

import io.gravitee.apim.core.exception.ValidationDomainException;

import java.util.UUID;

/**
 * A credential managed by its origin rather than by the user cannot be attached to a provider.
 */
public class ProviderCredentialNotUsableException extends ValidationDomainException {

    /**
     * The origin is joined by string concatenation, so its string form appears directly before
     * "-managed". Changing that form changes the wording users see.
     */
    public ProviderCredentialNotUsableException(UUID authProfileId, AuthProfileOrigin origin) {
        super(
            "Credential [" +
            authProfileId +
            "] is " +
            origin +
            "-managed and cannot be attached to a provider",
            "provider.credential.not_usable"
        );
    }
}
