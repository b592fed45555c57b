package com.mineza.gamma.module.aim.core.workflow.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

import java.util.UUID;

/**
 * Not-found error for a workflow tool id.
 */
public class WorkflowToolNotFoundException extends NotFoundDomainException {

    public WorkflowToolNotFoundException(UUID id) {
        // id must be non-null, or toString throws first.
        super("Workflow tool not found: " + id, id.toString());
    }
}
