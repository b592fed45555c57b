/*
 * A runtime exception for rejected knowledge input, carrying a machine-readable code next to its
 * message.
 */
package com.mineza.gamma.module.aim.core.knowledge.exception;

public class InvalidKnowledgeException extends RuntimeException {

    private final String code;

    public InvalidKnowledgeException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
