package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

/** Raised when a member is not found in the AI Workspace. */
public class WorkspaceUserNotFoundException extends NotFoundDomainException {

    /**
     * Members are addressed by subscription id, which is passed beside the fixed message.
     */
    public WorkspaceUserNotFoundException(String subscriptionId) {
        super("User not found in this AI Workspace.", subscriptionId);
    }
}
