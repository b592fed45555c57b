package com.mineza.gamma.module.aim.core.authprofile.port.service_provider;

import com.mineza.gamma.module.aim.core.authprofile.model.RequestedOwner;

/** Resolves a requested {@link RequestedOwner} to the owner stored on the credential. */
public interface CredentialOwnerPort {
    /**
     * Called only when an owner is requested; otherwise the creator is the owner.
     */
    String resolve(String organizationId, String environmentId, RequestedOwner owner);
}
