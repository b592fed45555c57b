package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.ConflictDomainException;
import io.gravitee.definition.model.v4.ApiType;

import java.util.Collection;

/**
 * Raised when a workspace does not have exactly one attached asset of the given kind, so there is no
 * single default to use.
 */
public class AmbiguousDefaultProxyException extends ConflictDomainException {

    public AmbiguousDefaultProxyException(
        final String aiWorkspaceId,
        final ApiType kind,
        final Collection<String> assetIds
    ) {
        // Both zero and several attached assets lead here. For example, ids "a" and "b" read "has
        // 2 ... assets attached (a, b)".
        super(
            "AI Workspace " +
            aiWorkspaceId +
            " has " +
            assetIds.size() +
            " " +
            kind.getLabel() +
            " assets attached (" +
            String.join(", ", assetIds) +
            ") but exactly one is expected.",
            aiWorkspaceId
        );
    }
}
