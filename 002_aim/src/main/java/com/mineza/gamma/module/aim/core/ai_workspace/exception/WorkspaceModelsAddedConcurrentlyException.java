package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.ConflictDomainException;

/**
 * Raised when another request added the first models of the same AI Workspace at the same time; asking
 * again is the remedy.
 */
public class WorkspaceModelsAddedConcurrentlyException extends ConflictDomainException {

    /**
     * The workspace id is the conflicting id. The message asks the caller to retry rather than to
     * undo anything.
     */
    public WorkspaceModelsAddedConcurrentlyException(final String aiWorkspaceId) {
        super(
            "The first models of AI Workspace " +
            aiWorkspaceId +
            " were added by another request at the same time." +
            " Retry to add these models to it.",
            aiWorkspaceId
        );
    }
}
