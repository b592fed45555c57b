package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.ConflictDomainException;

/**
 * Raised when a write would delete the last budget of an AI Workspace.
 */
public class LastBudgetDeletionException extends ConflictDomainException {

    /**
     * The workspace id is named in the message and is also passed as the conflicting id.
     */
    public LastBudgetDeletionException(final String aiWorkspaceId) {
        super("Cannot delete the last budget of AI Workspace " + aiWorkspaceId + ".", aiWorkspaceId);
    }
}
