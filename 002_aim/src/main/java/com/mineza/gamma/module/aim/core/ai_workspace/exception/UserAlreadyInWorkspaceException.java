package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.ConflictDomainException;

/** Raised when a {@code userId} already has a budget in the AI Workspace. */
public class UserAlreadyInWorkspaceException extends ConflictDomainException {

    /**
     * The userId is the conflicting id. The message points to moving the user rather than adding
     * them.
     */
    public UserAlreadyInWorkspaceException(String userId, String aiWorkspaceId) {
        super("User " + userId + " already has a budget in AI Workspace " + aiWorkspaceId + ". Move them instead.", userId);
    }
}
