package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

import org.jspecify.annotations.Nullable;

/**
 * Raised when a name cannot be used for an AI Workspace; the given reason, when there is one, is the
 * message.
 */
public class AiWorkspaceNameNotAvailableException extends ValidationDomainException {

    /**
     * A null reason falls back to a generic message quoting the name. The code is the same either
     * way.
     */
    public AiWorkspaceNameNotAvailableException(final String name, @Nullable final String reason) {
        super(
            reason != null ? reason : "The name \"" + name + "\" cannot be used for an AI Workspace.",
            "ai_workspace.name.unusable"
        );
    }
}
