/*
 * Fetches one stored connection by id, scoped to an environment. The CRUD lookup matches both id
 * and environmentId, and an empty result becomes a KafkaExplorerConnectionException with code
 * NOT_FOUND, so the Output never carries a missing connection.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaExplorerConnectionCrudService;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.exception.KafkaExplorerConnectionException;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaExplorerConnection;

public class GetKafkaExplorerConnectionUseCase {

    private final KafkaExplorerConnectionCrudService crudService;

    public GetKafkaExplorerConnectionUseCase(KafkaExplorerConnectionCrudService crudService) {
        this.crudService = crudService;
    }

    public Output execute(Input input) {
        // The message names only the id, so a connection in another environment gives the same
        // NOT_FOUND as one that does not exist.
        KafkaExplorerConnection connection = crudService
            .findByIdAndEnvironmentId(input.id(), input.environmentId())
            .orElseThrow(() ->
                new KafkaExplorerConnectionException(
                    "Connection [" + input.id() + "] not found",
                    KafkaExplorerConnectionException.Code.NOT_FOUND
                )
            );
        return new Output(connection);
    }

    public record Input(String id, String environmentId) {}

    public record Output(KafkaExplorerConnection connection) {}
}
