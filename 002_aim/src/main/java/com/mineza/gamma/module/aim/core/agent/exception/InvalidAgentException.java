/*
 * An unchecked agent error that carries a machine-readable code beside its message, returned by
 * code().
 */
package com.mineza.gamma.module.aim.core.agent.exception;

public class InvalidAgentException extends RuntimeException {

    private final String code;

    public InvalidAgentException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
