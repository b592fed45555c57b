package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.ConflictDomainException;

import org.jspecify.annotations.Nullable;

/**
 * Raised when the name is already held; {@code holderId} identifies the holder when it is known.
 */
public class AiWorkspaceNameTakenException extends ConflictDomainException {

    /**
     * holderId goes where the other conflict exceptions pass the conflicting id. It is null when
     * the holder is unknown.
     */
    public AiWorkspaceNameTakenException(@Nullable final String holderId, final String reason) {
        super(reason, holderId);
    }
}
