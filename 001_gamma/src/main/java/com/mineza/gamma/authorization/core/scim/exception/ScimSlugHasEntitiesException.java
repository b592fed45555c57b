package com.mineza.gamma.authorization.core.scim.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * The slug names no connection, but entities left by a deleted directory in the environment still
 * carry it. The message says how many.
 */
public class ScimSlugHasEntitiesException extends ValidationDomainException implements AuthzHttpError {

    public ScimSlugHasEntitiesException(String environmentId, String slug, long entities) {
        // Exactly 1 gives "still names 1 entity". 0 or 2 give "entities". A negative count is
        // printed as is.
        super(
            "SCIM connection slug '" +
            slug +
            "' still names " +
            entities +
            (entities == 1 ? " entity in environment '" : " entities in environment '") +
            environmentId +
            "', left by a deleted directory. Pick another slug, or delete those entities first."
        );
    }

    @Override
    public int getHttpStatusCode() {
        // 409 like a used slug, but here the conflict is with stored entities.
        return 409;
    }

    @Override
    public String getErrorCode() {
        return "ScimSlugHasEntities";
    }
}
