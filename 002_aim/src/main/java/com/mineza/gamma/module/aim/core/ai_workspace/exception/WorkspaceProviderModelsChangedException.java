package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * Raised when editing a provider would change which models it exposes. Editing a provider only changes
 * its models' settings; models are added or removed on their own.
 */
public class WorkspaceProviderModelsChangedException extends ValidationDomainException {

    /**
     * Raised when the set of models would differ. The settings of existing models may still change
     * in the same edit.
     */
    public WorkspaceProviderModelsChangedException(final String providerKey) {
        super(
            "Editing provider " + providerKey + " changes its models' settings, not which models it exposes; add or remove a model on its own.",
            "ai_workspace.provider.models_changed"
        );
    }
}
