/*
 * Targets a registered cluster; a stored security block replaces the cluster's own security
 * entirely.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

/** A cluster registered in the environment; {@code connectionCrossId} picks one connection of a multi-connection cluster. */
public record ClusterTarget(String clusterId, String connectionCrossId) implements ConnectionTarget {
    @Override
    public boolean overlayFullyReplacesSecurity() {
        return true;
    }
}
