/*
 * Targets a Kafka API through a plan; stored security only completes what the plan decides.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

/** A Kafka native API reached through the gateway as a subscriber of one of its plans. */
public record KafkaServiceTarget(String apiId, String planId, String subscriptionId) implements ConnectionTarget {
    @Override
    public boolean overlayFullyReplacesSecurity() {
        return false;
    }
}
