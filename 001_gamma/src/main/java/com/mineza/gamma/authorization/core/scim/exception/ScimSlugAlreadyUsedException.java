/*
 * Rejects creating a SCIM connection whose slug another connection in the same environment already
 * uses. The message quotes both the slug and the environment id. The overrides report status 409
 * with code ScimSlugAlreadyUsed.
 */
package com.mineza.gamma.authorization.core.scim.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * The slug is already used by another connection in the same environment.
 */
public class ScimSlugAlreadyUsedException extends ValidationDomainException implements AuthzHttpError {

    public ScimSlugAlreadyUsedException(String environmentId, String slug) {
        super("SCIM connection slug '" + slug + "' is already used in environment '" + environmentId + "'");
    }

    @Override
    public int getHttpStatusCode() {
        return 409;
    }

    @Override
    public String getErrorCode() {
        return "ScimSlugAlreadyUsed";
    }
}
