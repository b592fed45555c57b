/*
 * Describes one topic. The target is resolved into a ResolvedKafkaConnection, which is passed with
 * the topic name to KafkaClusterDomainService.describeTopic. The TopicDetail it returns is wrapped
 * in Output.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaClusterDomainService;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaExplorerConnectionResolver;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ResolvedKafkaConnection;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.TopicDetail;

public class DescribeTopicUseCase {

    private final KafkaExplorerConnectionResolver resolver;
    private final KafkaClusterDomainService kafkaClusterDomainService;

    public DescribeTopicUseCase(
        KafkaExplorerConnectionResolver resolver,
        KafkaClusterDomainService kafkaClusterDomainService
    ) {
        this.resolver = resolver;
        this.kafkaClusterDomainService = kafkaClusterDomainService;
    }

    public Output execute(Input input) {
        // The resolver runs first because describeTopic needs the resolved connection; if resolve
        // throws, the cluster is never contacted.
        ResolvedKafkaConnection config = resolver.resolve(input.target());
        TopicDetail topicDetail = kafkaClusterDomainService.describeTopic(config, input.topicName());
        return new Output(topicDetail);
    }

    /**
     * topicName is forwarded as given; no null or blank check is made here.
     */
    public record Input(KafkaExplorerConnectionResolver.Input target, String topicName) {}

    public record Output(TopicDetail topicDetail) {}
}
