package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * Raised when the environment refuses the application that would hold a member's API key; the message
 * carries the environment's reason.
 */
public class WorkspaceApplicationNotAllowedException extends ValidationDomainException {

    /**
     * The environment's reason is appended as given after the colon. The userId names whose API
     * key could not be issued.
     */
    public WorkspaceApplicationNotAllowedException(final String userId, final String reason) {
        super(
            "Cannot provision an AI Workspace application for user " +
            userId +
            ", which is required to issue their API key. This environment rejected it: " +
            reason,
            "ai_workspace.user.application_not_allowed"
        );
    }
}
