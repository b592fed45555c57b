/*
 * Signals a missing AI Workspace with a fixed message, passing the looked-up id separately.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

public class AiWorkspaceNotFoundException extends NotFoundDomainException {

    public AiWorkspaceNotFoundException(String id) {
        super("AI Workspace not found.", id);
    }
}
