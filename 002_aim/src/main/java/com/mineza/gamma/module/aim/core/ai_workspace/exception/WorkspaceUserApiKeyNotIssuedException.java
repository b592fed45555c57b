package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

/** Raised when an AI Workspace member's API key is asked for but the member has none. */
public class WorkspaceUserApiKeyNotIssuedException extends NotFoundDomainException {

    /**
     * The subscription id identifies the member. The message itself does not name them.
     */
    public WorkspaceUserApiKeyNotIssuedException(String subscriptionId) {
        super("This AI Workspace member has no API key.", subscriptionId);
    }
}
