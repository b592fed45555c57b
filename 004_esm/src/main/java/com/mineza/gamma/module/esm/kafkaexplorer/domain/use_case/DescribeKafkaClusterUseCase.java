/*
 * Describes a whole Kafka cluster. The target is resolved into a ResolvedKafkaConnection, and that
 * connection alone is passed to KafkaClusterDomainService.describeCluster. The KafkaClusterInfo it
 * returns is wrapped in Output.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaClusterDomainService;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaExplorerConnectionResolver;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaClusterInfo;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ResolvedKafkaConnection;

public class DescribeKafkaClusterUseCase {

    private final KafkaExplorerConnectionResolver resolver;
    private final KafkaClusterDomainService kafkaClusterDomainService;

    public DescribeKafkaClusterUseCase(
        KafkaExplorerConnectionResolver resolver,
        KafkaClusterDomainService kafkaClusterDomainService
    ) {
        this.resolver = resolver;
        this.kafkaClusterDomainService = kafkaClusterDomainService;
    }

    public Output execute(Input input) {
        // Only the resolved connection is needed to describe the cluster; if resolve throws,
        // describeCluster is never called.
        ResolvedKafkaConnection config = resolver.resolve(input.target());
        KafkaClusterInfo clusterInfo = kafkaClusterDomainService.describeCluster(config);
        return new Output(clusterInfo);
    }

    /**
     * The target is the only input, since a cluster description takes no further parameters.
     */
    public record Input(KafkaExplorerConnectionResolver.Input target) {}

    public record Output(KafkaClusterInfo clusterInfo) {}
}
