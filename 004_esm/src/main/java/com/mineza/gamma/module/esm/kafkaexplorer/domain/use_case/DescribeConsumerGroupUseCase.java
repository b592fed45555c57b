/*
 * Fetches details of one consumer group. The target is resolved into a ResolvedKafkaConnection,
 * which is passed with the group id to KafkaClusterDomainService.describeConsumerGroup. The
 * ConsumerGroupDetail it returns is wrapped in Output.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaClusterDomainService;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaExplorerConnectionResolver;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ConsumerGroupDetail;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ResolvedKafkaConnection;

public class DescribeConsumerGroupUseCase {

    private final KafkaExplorerConnectionResolver resolver;
    private final KafkaClusterDomainService kafkaClusterDomainService;

    public DescribeConsumerGroupUseCase(
        KafkaExplorerConnectionResolver resolver,
        KafkaClusterDomainService kafkaClusterDomainService
    ) {
        this.resolver = resolver;
        this.kafkaClusterDomainService = kafkaClusterDomainService;
    }

    public Output execute(Input input) {
        // The resolver runs first because describeConsumerGroup needs the resolved connection; if
        // resolve throws, the cluster is never contacted.
        ResolvedKafkaConnection config = resolver.resolve(input.target());
        ConsumerGroupDetail consumerGroupDetail = kafkaClusterDomainService.describeConsumerGroup(
            config,
            input.groupId()
        );
        return new Output(consumerGroupDetail);
    }

    /**
     * groupId is forwarded as given; no null or blank check is made here.
     */
    public record Input(KafkaExplorerConnectionResolver.Input target, String groupId) {}

    public record Output(ConsumerGroupDetail consumerGroupDetail) {}
}
