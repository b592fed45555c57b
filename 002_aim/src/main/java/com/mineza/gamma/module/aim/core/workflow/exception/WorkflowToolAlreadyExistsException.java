/*
 * Conflict raised when an entity id is already used by a workflow tool in the environment; the id
 * is passed to the parent along with the message.
 */
package com.mineza.gamma.module.aim.core.workflow.exception;

import io.gravitee.apim.core.exception.ConflictDomainException;

public class WorkflowToolAlreadyExistsException extends ConflictDomainException {

    public WorkflowToolAlreadyExistsException(String entityId) {
        super(
            "A workflow tool with entity id '" + entityId + "' already exists in this environment.",
            entityId
        );
    }

    public WorkflowToolAlreadyExistsException(String entityId, Throwable cause) {
        this(entityId);
        // The cause is attached after construction, since the delegated constructor takes no
        // cause.
        initCause(cause);
    }
}
