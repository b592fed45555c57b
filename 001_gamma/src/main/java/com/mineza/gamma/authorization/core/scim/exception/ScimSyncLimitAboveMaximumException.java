/*
 * Rejects a connection whose configured sync limit is above the maximum set for this installation.
 * The message states both numbers; for example, 5000 and 1000 read "the sync limit 5000 is above
 * the maximum of 1000". The overrides report status 400 with code ScimSyncLimitAboveMaximum.
 */
package com.mineza.gamma.authorization.core.scim.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * A sync limit above the maximum set for this installation.
 */
public class ScimSyncLimitAboveMaximumException extends ValidationDomainException implements AuthzHttpError {

    public ScimSyncLimitAboveMaximumException(int syncLimit, int maxEntities) {
        super(
            "the sync limit " +
            syncLimit +
            " is above the maximum of " +
            maxEntities +
            " set for this installation"
        );
    }

    @Override
    public int getHttpStatusCode() {
        return 400;
    }

    @Override
    public String getErrorCode() {
        return "ScimSyncLimitAboveMaximum";
    }
}
