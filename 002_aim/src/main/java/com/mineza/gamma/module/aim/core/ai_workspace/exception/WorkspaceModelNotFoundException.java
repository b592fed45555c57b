package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

/**
 * Raised when a workspace model provider, or one of its models addressed by provider key and model key,
 * is not part of the AI Workspace.
 */
public class WorkspaceModelNotFoundException extends NotFoundDomainException {

    /**
     * Used when the whole provider is missing.
     */
    public WorkspaceModelNotFoundException(final String providerKey) {
        super("Workspace model provider not found: " + providerKey);
    }

    /**
     * A model is addressed by its provider key and model key together, so both are named.
     */
    public WorkspaceModelNotFoundException(final String providerKey, final String modelKey) {
        super("Model " + modelKey + " of provider " + providerKey + " not found in this AI Workspace.");
    }
}
