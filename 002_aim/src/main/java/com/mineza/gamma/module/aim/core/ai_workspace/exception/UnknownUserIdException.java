package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/** Raised when a {@code userId} does not identify a user of the organization. */
public class UnknownUserIdException extends ValidationDomainException {

    /**
     * For a userId given directly. A reference that cannot be resolved has its own exception.
     */
    public UnknownUserIdException(String userId) {
        super("No user with id \"" + userId + "\" exists in this organization.", "ai_workspace.user.unknown");
    }
}
