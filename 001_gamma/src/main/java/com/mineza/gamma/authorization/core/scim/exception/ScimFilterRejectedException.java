package com.mineza.gamma.authorization.core.scim.exception;

/**
 * The directory refused the filter of a request.
 */
public class ScimFilterRejectedException extends ScimDirectoryException {

    public ScimFilterRejectedException(int status) {
        // The status is kept both in the message and in status().
        super("the directory rejected the filter (HTTP " + status + ")", status, null);
    }
}
