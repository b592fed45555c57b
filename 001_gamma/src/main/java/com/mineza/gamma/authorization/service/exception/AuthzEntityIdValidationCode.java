package com.mineza.gamma.authorization.service.exception;

/**
 * Validation codes for entity id checks.
 */
public enum AuthzEntityIdValidationCode {
    /** A GLOBAL entity carried a non-null entityId. */
    ENTITY_ID_FORBIDDEN_ON_GLOBAL,
    /** A RESOURCE entity carried a null entityId. */
    ENTITY_ID_REQUIRED_FOR_RESOURCE,
    /** The entityId is malformed. */
    ENTITY_ID_MALFORMED,
}
