/*
 * Unchecked exception for connection storage and validation failures, carrying a Code that tells
 * apart missing, conflicting, invalid and technical failures.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.exception;

/** A failure of a Kafka explorer connection operation, with its {@link Code}. */
public class KafkaExplorerConnectionException extends RuntimeException {

    /**
     * Set by both constructors; ConnectionTarget.validate raises it with INVALID_PARAMETERS.
     */
    private final Code code;

    public KafkaExplorerConnectionException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public KafkaExplorerConnectionException(String message, Code code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }

    public enum Code {
        NOT_FOUND,
        CONFLICT,
        INVALID_PARAMETERS,
        TECHNICAL,
    }
}
