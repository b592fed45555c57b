package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * Raised when a replacement provider carries a key that is not the key of the provider being replaced.
 */
public class WorkspaceProviderKeyMismatchException extends ValidationDomainException {

    /**
     * The message names both keys, the one in the body and the one being replaced, so the mismatch
     * shows.
     */
    public WorkspaceProviderKeyMismatchException(final String bodyKey, final String pathKey) {
        super("The provider in the body (" + bodyKey + ") is not the one being replaced (" + pathKey + ").", "ai_workspace.provider.key_mismatch");
    }
}
