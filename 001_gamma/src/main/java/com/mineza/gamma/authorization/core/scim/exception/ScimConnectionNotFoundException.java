package com.mineza.gamma.authorization.core.scim.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

import io.gravitee.apim.core.exception.NotFoundDomainException;

/**
 * A request named a SCIM connection that does not exist in the targeted environment.
 */
public class ScimConnectionNotFoundException extends NotFoundDomainException implements AuthzHttpError {

    public ScimConnectionNotFoundException(String environmentId, String id) {
        // The environment is named because the lookup is scoped to it. The id alone does not say
        // where it was looked for.
        super("SCIM connection '" + id + "' not found in environment '" + environmentId + "'");
    }

    @Override
    public int getHttpStatusCode() {
        return 404;
    }

    @Override
    public String getErrorCode() {
        return "ScimConnectionNotFound";
    }
}
