/*
 * Closed set of targets a connection can point at. Because the interface is sealed, validate can
 * switch over its permitted types without a default.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.exception.KafkaExplorerConnectionException;

/** What a connection points at: a registered cluster, a Kafka API through the gateway, or brokers given as is. */
public sealed interface ConnectionTarget permits ClusterTarget, KafkaServiceTarget, DirectBrokerTarget {
    /**
     * True when a stored security block replaces the target's own security whole (cluster, direct broker), false
     * when it only completes what the plan decides (Kafka service).
     */
    boolean overlayFullyReplacesSecurity();

    /**
     * Fails with INVALID_PARAMETERS, naming the first missing field. For example, a Kafka service
     * target with an apiId but a blank planId fails on target.planId; subscriptionId is never
     * checked.
     */
    static void validate(ConnectionTarget target) {
        // case null handles a missing target inside the pattern switch, which would otherwise
        // throw NullPointerException.
        String missing = switch (target) {
            case null -> "target";
            case ClusterTarget c -> isBlank(c.clusterId()) ? "target.clusterId" : null;
            case KafkaServiceTarget k -> isBlank(k.apiId()) ? "target.apiId" : isBlank(k.planId()) ? "target.planId" : null;
            case DirectBrokerTarget d -> isBlank(d.bootstrapServers()) ? "target.bootstrapServers" : null;
        };
        if (missing != null) {
            throw new KafkaExplorerConnectionException(missing + " is required", KafkaExplorerConnectionException.Code.INVALID_PARAMETERS);
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
