package com.mineza.gamma.authorization.core.scim.exception;

/**
 * The run of a connection was canceled.
 */
public class ScimSyncCanceledException extends RuntimeException {

    /**
     * A plain RuntimeException, not a domain exception, so it carries no HTTP status.
     */
    public ScimSyncCanceledException(String connectionId) {
        super("the run of connection " + connectionId + " was canceled");
    }
}
