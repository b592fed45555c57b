/*
 * Static length check for workflow entity ids, which throws a validation exception when an id is
 * too long.
 */
package com.mineza.gamma.module.aim.core.workflow.domain_service;

import io.gravitee.apim.core.exception.ValidationDomainException;

public final class WorkflowToolValidator {

    public static final int MAX_ENTITY_ID_LENGTH = 256;

    private WorkflowToolValidator() {}

    public static void validateEntityId(String entityId) {
        // Null passes; 256 characters pass and 257 throw.
        if (entityId != null && entityId.length() > MAX_ENTITY_ID_LENGTH) {
            throw new ValidationDomainException(
                "Workflow entity id must be at most " + MAX_ENTITY_ID_LENGTH + " characters; shorten the name or the entity id"
            );
        }
    }
}
