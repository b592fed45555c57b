/*
 * Lists topics of a cluster one page at a time. The target is resolved into a
 * ResolvedKafkaConnection, and the name filter, paging and sort settings are forwarded unchanged
 * to KafkaClusterDomainService.listTopics. The TopicsPage it returns is wrapped in Output.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaClusterDomainService;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaExplorerConnectionResolver;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ResolvedKafkaConnection;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.TopicsPage;

public class ListTopicsUseCase {

    private final KafkaExplorerConnectionResolver resolver;
    private final KafkaClusterDomainService kafkaClusterDomainService;

    public ListTopicsUseCase(
        KafkaExplorerConnectionResolver resolver,
        KafkaClusterDomainService kafkaClusterDomainService
    ) {
        this.resolver = resolver;
        this.kafkaClusterDomainService = kafkaClusterDomainService;
    }

    public Output execute(Input input) {
        // The resolver runs first because listTopics needs the resolved connection; if resolve
        // throws, the cluster is never queried.
        ResolvedKafkaConnection config = resolver.resolve(input.target());
        TopicsPage topicsPage = kafkaClusterDomainService.listTopics(
            config,
            input.nameFilter(),
            input.page(),
            input.perPage(),
            input.sortBy(),
            input.sortOrder()
        );
        return new Output(topicsPage);
    }

    /**
     * No range check or default is applied here, so page, perPage and the sort strings reach the
     * cluster service exactly as given.
     */
    public record Input(
        KafkaExplorerConnectionResolver.Input target,
        String nameFilter,
        int page,
        int perPage,
        String sortBy,
        String sortOrder
    ) {}

    public record Output(TopicsPage topicsPage) {}
}
