/*
 * Lists stored connections of an environment one page at a time. For admin callers the id filter
 * is null, and the search receives only the environment, query, types, paging and sort. For other
 * callers, their connectionIds set becomes the filter. A non-admin with an empty set gets an empty
 * page and the store is not searched.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaExplorerConnectionCrudService;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaExplorerConnectionsPage;

import java.util.List;
import java.util.Set;

/**
 * Lists connections of an environment. Non-admin callers are restricted to the given connection ids,
 * and get an empty page when they have none.
 */
public class ListKafkaExplorerConnectionsUseCase {

    private final KafkaExplorerConnectionCrudService crudService;

    public ListKafkaExplorerConnectionsUseCase(KafkaExplorerConnectionCrudService crudService) {
        this.crudService = crudService;
    }

    public Output execute(Input input) {
        // isAdmin takes precedence: an admin's connectionIds are ignored even when present.
        Set<String> connectionIdsFilter = input.isAdmin() ? null : input.connectionIds();
        // For example, isAdmin false with an empty connectionIds returns a page of List.of() with
        // total 0L, and search is never called with an empty id filter.
        if (connectionIdsFilter != null && connectionIdsFilter.isEmpty()) {
            return new Output(new KafkaExplorerConnectionsPage(List.of(), 0L));
        }
        // The search input carries the filter chosen above plus the caller's query, types, paging
        // and sort, all unchanged.
        KafkaExplorerConnectionsPage page = crudService.search(
            new KafkaExplorerConnectionCrudService.SearchInput(
                input.environmentId(),
                connectionIdsFilter,
                input.query(),
                input.types(),
                input.page(),
                input.perPage(),
                input.sortBy(),
                input.sortOrder()
            )
        );
        return new Output(page);
    }

    public record Input(
        String environmentId,
        String query,
        Set<String> types,
        int page,
        int perPage,
        String sortBy,
        String sortOrder,
        boolean isAdmin,
        Set<String> connectionIds
    ) {}

    public record Output(KafkaExplorerConnectionsPage connectionsPage) {}
}
