/*
 * Persistence port for saved explorer connections. Reads are scoped to an environment and return
 * an empty Optional when nothing matches.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaExplorerConnection;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaExplorerConnectionsPage;

import java.util.Optional;
import java.util.Set;

/** Stores the Kafka explorer connections. */
public interface KafkaExplorerConnectionCrudService {
    KafkaExplorerConnection create(KafkaExplorerConnection connection);

    Optional<KafkaExplorerConnection> findByIdAndEnvironmentId(String id, String environmentId);

    Optional<KafkaExplorerConnection> findByCrossIdAndEnvironmentId(String crossId, String environmentId);

    /**
     * sortBy and sortOrder travel as plain strings; paging and filters follow the rules of
     * SearchInput.
     */
    KafkaExplorerConnectionsPage search(SearchInput input);

    KafkaExplorerConnection update(KafkaExplorerConnection connection);

    /**
     * Deletes by id alone; the environment is not part of the call.
     */
    void delete(String id);

    /**
     * {@code page} is 0-based; {@code connectionIds} null means no id filter, empty means no result; {@code types}
     * null or empty means every type.
     */
    record SearchInput(
        String environmentId,
        Set<String> connectionIds,
        String query,
        Set<String> types,
        int page,
        int perPage,
        String sortBy,
        String sortOrder
    ) {}
}
