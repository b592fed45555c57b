package com.mineza.gamma.authorization.core.entity.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

/** A bulk import holds more entities than the limit allows. Mapped to HTTP 413. */
public class AuthzBulkImportTooLargeException extends RuntimeException implements AuthzHttpError {

    /**
     * requested and limit only shape the message. The status stays 413 and the error code stays
     * BulkImportTooLarge whatever they are.
     */
    public AuthzBulkImportTooLargeException(int requested, int limit) {
        super("Bulk import of " + requested + " entities exceeds the limit of " + limit);
    }

    @Override
    public int getHttpStatusCode() {
        return 413;
    }

    @Override
    public String getErrorCode() {
        return "BulkImportTooLarge";
    }
}
