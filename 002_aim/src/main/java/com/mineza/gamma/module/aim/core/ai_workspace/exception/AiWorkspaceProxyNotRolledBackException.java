/*
 * Builds the failure for an add-models rollback that stopped partway, with one factory for each
 * point where it stopped: the proxy still attached, or detached but not deleted. Both factories
 * put the workspace id and the proxy id into a fixed sentence whose remedy lists the manual steps
 * left from that point, and keep the given cause.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.TechnicalDomainException;

/**
 * Raised when adding models fails and its LLM proxy could not be rolled back, so the operator must
 * finish the cleanup by hand. Always names that proxy.
 */
public class AiWorkspaceProxyNotRolledBackException extends TechnicalDomainException {

    /**
     * Private, so that only the two factories below can build one.
     */
    private AiWorkspaceProxyNotRolledBackException(final String message, final RuntimeException cause) {
        super(message, cause);
    }

    public static AiWorkspaceProxyNotRolledBackException stillAttached(
        final String aiWorkspaceId,
        final String proxyApiId,
        final RuntimeException cause
    ) {
        return new AiWorkspaceProxyNotRolledBackException(
            "Adding models to AI Workspace " +
            aiWorkspaceId +
            " failed, and its LLM proxy " +
            proxyApiId +
            " could not be rolled back: it stays attached to the workspace. Detach it from the workspace's API Product, delete it from the LLM proxies list, then add the models again.",
            cause
        );
    }

    /**
     * Its remedy skips detaching, since that step already succeeded.
     */
    public static AiWorkspaceProxyNotRolledBackException detachedNotDeleted(
        final String aiWorkspaceId,
        final String proxyApiId,
        final RuntimeException cause
    ) {
        return new AiWorkspaceProxyNotRolledBackException(
            "Adding models to AI Workspace " +
            aiWorkspaceId +
            " failed, and its LLM proxy " +
            proxyApiId +
            " was detached but could not be deleted; delete it from the LLM proxies list, then add the models again.",
            cause
        );
    }
}
