/*
 * Replaces the editable fields of a stored connection. execute checks the name and target, then
 * loads the connection by id within the environment, failing with NOT_FOUND if it is absent. It
 * merges the incoming security with the stored one through withSecretsFrom and validates the
 * merged result. It then writes a copy built from the existing connection with toBuilder, so every
 * field not set here keeps its stored value.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaExplorerConnectionCrudService;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.exception.KafkaExplorerConnectionException;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ConnectionTarget;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaExplorerConnection;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.UpdateKafkaExplorerConnection;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.ConnectionSecurity;

import java.time.Instant;

/**
 * Updates {@code name}, {@code description}, {@code target} and {@code security}. {@code crossId},
 * {@code id}, {@code environmentId} and {@code organizationId} are kept from the existing connection.
 */
public class UpdateKafkaExplorerConnectionUseCase {

    private final KafkaExplorerConnectionCrudService crudService;

    public UpdateKafkaExplorerConnectionUseCase(KafkaExplorerConnectionCrudService crudService) {
        this.crudService = crudService;
    }

    public Output execute(Input input) {
        UpdateKafkaExplorerConnection command = input.command();
        // The name and target checks run before the lookup, so bad input fails with
        // INVALID_PARAMETERS without querying the store.
        if (command == null || command.name() == null || command.name().isBlank()) {
            throw new KafkaExplorerConnectionException(
                "name is required",
                KafkaExplorerConnectionException.Code.INVALID_PARAMETERS
            );
        }
        ConnectionTarget.validate(command.target());

        KafkaExplorerConnection existing = crudService
            .findByIdAndEnvironmentId(input.id(), input.environmentId())
            .orElseThrow(() ->
                new KafkaExplorerConnectionException(
                    "Connection [" + input.id() + "] not found",
                    KafkaExplorerConnectionException.Code.NOT_FOUND
                )
            );

        // A null security stays null instead of being merged; otherwise withSecretsFrom receives
        // the stored security, which is why the lookup must happen before this step.
        ConnectionSecurity security = command.security() == null
            ? null
            : command.security().withSecretsFrom(existing.security());

        // The merged value is validated rather than the raw command security, so the check applies
        // to what will actually be stored.
        ConnectionSecurity.validate(security, command.target().overlayFullyReplacesSecurity());

        // crossId is carried over unchanged, so no conflict check is needed; updatedAt moves to
        // now while createdAt keeps its stored value.
        KafkaExplorerConnection updated = existing
            .toBuilder()
            .name(command.name())
            .description(command.description())
            .target(command.target())
            .security(security)
            .updatedAt(Instant.now())
            .build();

        return new Output(crudService.update(updated));
    }

    public record Input(String id, String environmentId, UpdateKafkaExplorerConnection command) {}

    public record Output(KafkaExplorerConnection connection) {}
}
