package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.ConnectionSecurity;

import io.gravitee.apim.core.cluster.model.KafkaClusterStandaloneConfiguration;

/**
 * A connection resolved from a host cluster's standalone configuration: its bootstrap servers and its
 * {@link ConnectionSecurity}.
 */
public record ResolvedKafkaConnection(String bootstrapServers, ConnectionSecurity security) {
    /**
     * security is null when the cluster has no security configuration, because
     * ConnectionSecurity.from maps null to null.
     */
    public static ResolvedKafkaConnection from(KafkaClusterStandaloneConfiguration cluster) {
        return new ResolvedKafkaConnection(cluster.bootstrapServers(), ConnectionSecurity.from(cluster.security()));
    }
}
