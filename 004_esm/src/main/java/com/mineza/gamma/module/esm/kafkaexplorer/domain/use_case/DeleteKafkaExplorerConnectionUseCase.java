/*
 * Deletes a stored connection only after finding it by id within the given environment. An id from
 * another environment is therefore reported as NOT_FOUND rather than deleted.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaExplorerConnectionCrudService;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.exception.KafkaExplorerConnectionException;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaExplorerConnection;

public class DeleteKafkaExplorerConnectionUseCase {

    private final KafkaExplorerConnectionCrudService crudService;

    public DeleteKafkaExplorerConnectionUseCase(KafkaExplorerConnectionCrudService crudService) {
        this.crudService = crudService;
    }

    public void execute(Input input) {
        KafkaExplorerConnection connection = crudService
            .findByIdAndEnvironmentId(input.id(), input.environmentId())
            .orElseThrow(() ->
                new KafkaExplorerConnectionException(
                    "Connection [" + input.id() + "] not found",
                    KafkaExplorerConnectionException.Code.NOT_FOUND
                )
            );
        // The delete uses the id of the connection just found, so the environment-scoped lookup
        // above guards it.
        crudService.delete(connection.id());
    }

    public record Input(String id, String environmentId) {}
}
