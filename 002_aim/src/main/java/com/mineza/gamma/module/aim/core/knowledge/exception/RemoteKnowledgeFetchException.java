/*
 * A runtime exception for a failed remote knowledge fetch, carrying a code.
 */
package com.mineza.gamma.module.aim.core.knowledge.exception;

public class RemoteKnowledgeFetchException extends RuntimeException {

    private final String code;

    public RemoteKnowledgeFetchException(String code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Keeps the underlying failure as the cause, along with the code.
     */
    public RemoteKnowledgeFetchException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
    public String code() {
        return code;
    }
}
