package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.TechnicalDomainException;

import java.util.List;

/**
 * Raised when the workspace was deleted but its LLM proxies could not be deleted with it.
 */
public class AiWorkspaceProxyNotDeletedException extends TechnicalDomainException {

    /**
     * The workspace is already gone by the time this is raised. The proxy ids are joined with ",
     * ", so each one can be deleted by hand.
     */
    public AiWorkspaceProxyNotDeletedException(
        final String aiWorkspaceId,
        final List<String> proxyApiIds,
        final RuntimeException cause
    ) {
        super(
            "AI Workspace " +
            aiWorkspaceId +
            " was deleted, but its LLM proxy " +
            String.join(", ", proxyApiIds) +
            " could not be deleted; delete it from the LLM proxies list.",
            cause
        );
    }
}
