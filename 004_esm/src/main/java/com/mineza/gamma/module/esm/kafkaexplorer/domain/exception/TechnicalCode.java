/*
 * Classifies explorer failures; the cluster service maps Kafka client exceptions onto these
 * values.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.exception;

/** What went wrong while reaching a Kafka cluster through the explorer. */
public enum TechnicalCode {
    INVALID_PARAMETERS,
    NOT_FOUND,
    FORBIDDEN,
    CONNECTION_FAILED,
    TIMEOUT,
}
