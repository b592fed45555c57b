package com.mineza.gamma.authorization.core.entity.exception;

/**
 * Why an entity id was rejected.
 */
public enum AuthzEntityIdValidationCode {
    /** A resource must carry an entity id. */
    ENTITY_ID_REQUIRED_FOR_RESOURCE,
    /** The id is malformed. */
    ENTITY_ID_MALFORMED,
}
