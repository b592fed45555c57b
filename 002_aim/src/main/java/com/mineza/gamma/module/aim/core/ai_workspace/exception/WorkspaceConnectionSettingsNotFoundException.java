package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

/**
 * Raised when connection settings are edited on an AI Workspace that has no model, and so no
 * connection settings either.
 */
public class WorkspaceConnectionSettingsNotFoundException extends NotFoundDomainException {

    /**
     * Unlike the other not-found exceptions here, only a message is passed, with the workspace id
     * inside it.
     */
    public WorkspaceConnectionSettingsNotFoundException(final String aiWorkspaceId) {
        super("AI Workspace " + aiWorkspaceId + " has no model yet, so it has no connection settings to change.");
    }
}
