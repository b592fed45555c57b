/*
 * A validation error with the code credential.owner.notFound and a fixed message that does not
 * name the owner.
 */
package com.mineza.gamma.module.aim.core.authprofile.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/** The owner a request names resolves to no user. */
public class CredentialOwnerNotFoundException extends ValidationDomainException {

    public CredentialOwnerNotFoundException() {
        super("The requested credential owner was not found", "credential.owner.notFound");
    }
}
