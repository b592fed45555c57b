/*
 * Reads messages from a Kafka topic for a given connection target. The target is first resolved
 * into a ResolvedKafkaConnection. Every browse parameter from Input is then forwarded unchanged to
 * KafkaClusterDomainService.browseMessages, and its result is wrapped in Output.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaClusterDomainService;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaExplorerConnectionResolver;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.BrowseMessagesResult;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ResolvedKafkaConnection;

public class BrowseMessagesUseCase {

    private final KafkaExplorerConnectionResolver resolver;
    private final KafkaClusterDomainService kafkaClusterDomainService;

    public BrowseMessagesUseCase(
        KafkaExplorerConnectionResolver resolver,
        KafkaClusterDomainService kafkaClusterDomainService
    ) {
        this.resolver = resolver;
        this.kafkaClusterDomainService = kafkaClusterDomainService;
    }

    public Output execute(Input input) {
        // Resolution must come first because the cluster service takes the resolved connection,
        // not the raw target; if resolve throws, browseMessages is never called.
        ResolvedKafkaConnection config = resolver.resolve(input.target());
        BrowseMessagesResult result = kafkaClusterDomainService.browseMessages(
            config,
            input.topicName(),
            input.partition(),
            input.offsetMode(),
            input.offsetValue(),
            input.keyFilter(),
            input.valueFilter(),
            input.limit()
        );
        return new Output(result);
    }

    /**
     * partition and offsetValue are boxed and may be null, while limit is a primitive int and
     * always carries a number.
     */
    public record Input(
        KafkaExplorerConnectionResolver.Input target,
        String topicName,
        Integer partition,
        String offsetMode,
        Long offsetValue,
        String keyFilter,
        String valueFilter,
        int limit
    ) {}

    public record Output(BrowseMessagesResult browseMessagesResult) {}
}
