/*
 * A runtime exception for rejected model input, carrying a code next to its message.
 */
package com.mineza.gamma.module.aim.core.model.exception;

public class InvalidModelException extends RuntimeException {

    private final String code;

    public InvalidModelException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
