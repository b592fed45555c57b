package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * Raised when a provider's kind would change: a provider keeps the kind its key is held with.
 */
public class WorkspaceProviderKindMismatchException extends ValidationDomainException {

    /**
     * Both constructors share this code, so clients see one refusal whether or not the kinds are
     * known.
     */
    private static final String CODE = "ai_workspace.provider.kind_mismatch";

    public WorkspaceProviderKindMismatchException(final String providerKey) {
        super("Provider " + providerKey + " cannot change kind.", CODE);
    }

    /**
     * Used when both the held kind and the supplied kind are known, so the message can name them.
     */
    public WorkspaceProviderKindMismatchException(final String providerKey, final String heldKind, final String suppliedKind) {
        super("Provider key " + providerKey + " is held by a " + heldKind + " provider but a " + suppliedKind + " provider was supplied.", CODE);
    }
}
