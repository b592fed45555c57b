package com.mineza.gamma.authorization.service.exception;

/**
 * Thrown when a bulk import requests more entities than the allowed limit.
 */
public class AuthzBulkImportTooLargeException extends RuntimeException {

    public AuthzBulkImportTooLargeException(int requested, int limit) {
        // Both counts appear in the message as given; nothing here checks that requested exceeds
        // limit.
        super("Bulk import of " + requested + " entities exceeds the limit of " + limit);
    }
}
