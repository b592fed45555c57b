/*
 * Lists consumer groups of a cluster one page at a time. The target is resolved into a
 * ResolvedKafkaConnection, and the name and topic filters, paging and sort settings are forwarded
 * unchanged to KafkaClusterDomainService.listConsumerGroups. The ConsumerGroupsPage it returns is
 * wrapped in Output.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaClusterDomainService;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaExplorerConnectionResolver;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ConsumerGroupsPage;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ResolvedKafkaConnection;

public class ListConsumerGroupsUseCase {

    private final KafkaExplorerConnectionResolver resolver;
    private final KafkaClusterDomainService kafkaClusterDomainService;

    public ListConsumerGroupsUseCase(
        KafkaExplorerConnectionResolver resolver,
        KafkaClusterDomainService kafkaClusterDomainService
    ) {
        this.resolver = resolver;
        this.kafkaClusterDomainService = kafkaClusterDomainService;
    }

    public Output execute(Input input) {
        // The resolver runs first because listConsumerGroups needs the resolved connection; if
        // resolve throws, the cluster is never queried.
        ResolvedKafkaConnection config = resolver.resolve(input.target());
        ConsumerGroupsPage consumerGroupsPage = kafkaClusterDomainService.listConsumerGroups(
            config,
            input.nameFilter(),
            input.topicFilter(),
            input.page(),
            input.perPage(),
            input.sortBy(),
            input.sortOrder()
        );
        return new Output(consumerGroupsPage);
    }

    /**
     * No range check or default is applied here, so a zero or negative page or perPage reaches the
     * cluster service exactly as given.
     */
    public record Input(
        KafkaExplorerConnectionResolver.Input target,
        String nameFilter,
        String topicFilter,
        int page,
        int perPage,
        String sortBy,
        String sortOrder
    ) {}

    public record Output(ConsumerGroupsPage consumerGroupsPage) {}
}
