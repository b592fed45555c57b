/*
 * Unchecked exception for every failure of a cluster read, including wrapped Kafka client errors,
 * so callers see one type and branch on its TechnicalCode.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.exception;

/** A failure of a Kafka explorer cluster operation, with its {@link TechnicalCode}. */
public class KafkaExplorerException extends RuntimeException {

    private final TechnicalCode technicalCode;

    public KafkaExplorerException(String message, TechnicalCode technicalCode) {
        super(message);
        this.technicalCode = technicalCode;
    }

    /**
     * The cause keeps the original Kafka or lookup exception.
     */
    public KafkaExplorerException(String message, TechnicalCode technicalCode, Throwable cause) {
        super(message, cause);
        this.technicalCode = technicalCode;
    }

    public TechnicalCode getTechnicalCode() {
        return technicalCode;
    }
}
