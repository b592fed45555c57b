package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * Raised when no user can be resolved for a {@code reference}, or when neither a {@code userId} nor a
 * {@code reference} was given.
 */
public class UserReferenceNotResolvableException extends ValidationDomainException {

    /**
     * The reference is quoted so the caller can see which one failed.
     */
    public UserReferenceNotResolvableException(final String reference) {
        super(
            "Could not resolve a user for reference \"" +
            reference +
            "\". It may belong to an identity provider that is no longer configured.",
            "ai_workspace.user.reference_unresolvable"
        );
    }

    /**
     * Carries its own code, so a missing identity is told apart from a reference that cannot be
     * resolved.
     */
    public UserReferenceNotResolvableException() {
        super("Either userId or reference must be provided.", "ai_workspace.user.identity_missing");
    }
}
