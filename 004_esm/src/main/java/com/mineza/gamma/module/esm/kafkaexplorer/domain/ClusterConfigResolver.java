/*
 * Loads a cluster of the environment through the cluster CRUD service and turns its stored
 * configuration into the bootstrap servers and security the explorer connects with. Every lookup
 * failure is translated into a KafkaExplorerException with a TechnicalCode, so callers handle one
 * exception type.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.exception.KafkaExplorerException;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.exception.TechnicalCode;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ResolvedKafkaConnection;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.ConnectionSecurity;

import io.gravitee.apim.core.cluster.crud_service.ClusterCrudService;
import io.gravitee.apim.core.cluster.model.Cluster;
import io.gravitee.apim.core.cluster.model.KafkaClusterConfiguration;
import io.gravitee.apim.core.cluster.model.KafkaClusterConnection;
import io.gravitee.apim.core.exception.NotFoundDomainException;
import io.gravitee.definition.model.cluster.ClusterType;
import io.gravitee.rest.api.service.exceptions.AbstractNotFoundException;

/**
 * Resolves a registered cluster, named by id alone, to the brokers and security of its configuration: a standalone
 * cluster its own, a multi-connection cluster its first connection.
 */
public final class ClusterConfigResolver {

    private ClusterConfigResolver() {}

    public static ResolvedKafkaConnection resolve(
        ClusterCrudService clusterCrudService,
        ObjectMapper objectMapper,
        String clusterId,
        String environmentId
    ) {
        // A null or blank id fails as INVALID_PARAMETERS before any lookup.
        if (clusterId == null || clusterId.isBlank()) {
            throw new KafkaExplorerException("clusterId or connectionId is required", TechnicalCode.INVALID_PARAMETERS);
        }
        Cluster cluster;
        // The not-found exceptions are caught before the general RuntimeException, so a missing
        // cluster reports NOT_FOUND rather than CONNECTION_FAILED.
        try {
            cluster = clusterCrudService.findByIdAndEnvironmentId(clusterId, environmentId);
        } catch (AbstractNotFoundException | NotFoundDomainException e) {
            throw new KafkaExplorerException("Cluster [" + clusterId + "] not found", TechnicalCode.NOT_FOUND, e);
        } catch (RuntimeException e) {
            throw new KafkaExplorerException("Failed to read cluster [" + clusterId + "]", TechnicalCode.CONNECTION_FAILED, e);
        }
        // A cluster with no type is read as standalone.
        ClusterType type = cluster.getType() == null ? ClusterType.KAFKA_CLUSTER_STANDALONE : cluster.getType();
        // The switch has no default, so every ClusterType constant needs its own case.
        return switch (type) {
            case KAFKA_CLUSTER_STANDALONE -> ResolvedKafkaConnection.from(cluster.getKafkaClusterStandaloneConfiguration(objectMapper));
            case KAFKA_CLUSTER -> {
                KafkaClusterConfiguration conf = cluster.getKafkaClusterConfiguration(objectMapper);
                // A null configuration, or a missing or empty connection list, fails as
                // INVALID_PARAMETERS rather than yielding a connection with no brokers.
                if (conf == null || conf.connections() == null || conf.connections().isEmpty()) {
                    throw new KafkaExplorerException("Cluster [" + clusterId + "] has no connections configured", TechnicalCode.INVALID_PARAMETERS);
                }
                // Only the first connection is used; any further connections in the list are
                // ignored here.
                KafkaClusterConnection first = conf.connections().getFirst();
                yield new ResolvedKafkaConnection(first.bootstrapServers(), ConnectionSecurity.from(first.security()));
            }
            // Virtual clusters are refused with INVALID_PARAMETERS.
            case KAFKA_VIRTUAL_CLUSTER -> throw new KafkaExplorerException(
                "Virtual clusters are not supported by the Kafka explorer",
                TechnicalCode.INVALID_PARAMETERS
            );
        };
    }
}
