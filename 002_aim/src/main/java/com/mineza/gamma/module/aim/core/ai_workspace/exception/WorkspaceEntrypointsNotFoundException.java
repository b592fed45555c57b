package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

/**
 * Raised when entrypoints are read or edited on an AI Workspace that has no model yet.
 */
public class WorkspaceEntrypointsNotFoundException extends NotFoundDomainException {

    /**
     * Same form as the connection settings case: the workspace id sits in the message and is not
     * passed separately.
     */
    public WorkspaceEntrypointsNotFoundException(final String aiWorkspaceId) {
        super("AI Workspace " + aiWorkspaceId + " has no model yet, so it has no entrypoint to read or change.");
    }
}
