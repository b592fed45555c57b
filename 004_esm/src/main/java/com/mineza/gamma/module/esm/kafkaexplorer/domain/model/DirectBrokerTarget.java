/*
 * Targets brokers directly by bootstrap servers; stored security replaces any other security
 * entirely.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

/** Brokers given by their bootstrap servers. */
public record DirectBrokerTarget(String bootstrapServers) implements ConnectionTarget {
    @Override
    public boolean overlayFullyReplacesSecurity() {
        return true;
    }
}
