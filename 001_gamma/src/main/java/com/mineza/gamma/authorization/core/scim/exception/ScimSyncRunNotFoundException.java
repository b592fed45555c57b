package com.mineza.gamma.authorization.core.scim.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

import io.gravitee.apim.core.exception.NotFoundDomainException;

/**
 * No sync run was found for a connection or run id in the environment.
 */
public class ScimSyncRunNotFoundException extends NotFoundDomainException implements AuthzHttpError {

    /**
     * Lookup by connection: the connection has no run at all in the environment.
     */
    public ScimSyncRunNotFoundException(String environmentId, String connectionId) {
        super("SCIM connection '" + connectionId + "' has no sync run in environment '" + environmentId + "'");
    }

    /**
     * Private so the run-id message is only built through byRunId. Both paths share the same error
     * code.
     */
    private ScimSyncRunNotFoundException(String message) {
        super(message);
    }

    /** No sync run with the given run id in the environment. */
    public static ScimSyncRunNotFoundException byRunId(String environmentId, String runId) {
        return new ScimSyncRunNotFoundException(
            "No SCIM sync run '" + runId + "' in environment '" + environmentId + "'"
        );
    }

    @Override
    public int getHttpStatusCode() {
        return 404;
    }

    @Override
    public String getErrorCode() {
        return "ScimSyncRunNotFound";
    }
}
