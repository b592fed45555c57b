/*
 * Rejects an update that tries to change a connection's slug, which is fixed once the connection
 * is created. The message takes no arguments. The overrides report status 400 with code
 * ScimSlugImmutable.
 */
package com.mineza.gamma.authorization.core.scim.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * An update tried to change {@code slug}, which cannot change after creation.
 */
public class ScimSlugImmutableException extends ValidationDomainException implements AuthzHttpError {

    public ScimSlugImmutableException() {
        super("The SCIM connection slug cannot be changed after creation");
    }

    @Override
    public int getHttpStatusCode() {
        return 400;
    }

    @Override
    public String getErrorCode() {
        return "ScimSlugImmutable";
    }
}
