/*
 * Creates a stored connection in one environment. execute first validates the command, then
 * settles the crossId: the given one, or a slug of the name when none is given. It builds the
 * connection with a random UUID id and equal createdAt and updatedAt, and rejects a crossId
 * already used in the same environment with a CONFLICT error. Only then does it hand the
 * connection to the CRUD service and return what create returns. Bad input surfaces as
 * KafkaExplorerConnectionException with INVALID_PARAMETERS.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaExplorerConnectionCrudService;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.exception.KafkaExplorerConnectionException;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ConnectionTarget;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.CreateKafkaExplorerConnection;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaExplorerConnection;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.ConnectionSecurity;

import io.gravitee.apim.core.utils.StringUtils;

import java.time.Instant;
import java.util.UUID;

/**
 * Persists a new connection using a {@link KafkaExplorerConnectionCrudService}.
 * The caller supplies environmentId and organizationId via the input model;
 * persistence is delegated to the CRUD service.
 */
public class CreateKafkaExplorerConnectionUseCase {

    private final KafkaExplorerConnectionCrudService crudService;

    public CreateKafkaExplorerConnectionUseCase(KafkaExplorerConnectionCrudService crudService) {
        this.crudService = crudService;
    }

    public Output execute(Input input) {
        CreateKafkaExplorerConnection command = input.command();
        // Validation runs first, so a null command or blank name fails before a crossId is derived
        // or the store is queried.
        validate(command);

        // A non-empty crossId is used as given; only an empty one falls back to
        // StringUtils.slugify of the name.
        String crossId = StringUtils.isEmpty(command.crossId())
            ? StringUtils.slugify(command.name())
            : command.crossId();
        // The slug itself can come back empty, so this second check is still needed after the
        // fallback.
        if (StringUtils.isEmpty(crossId)) {
            throw invalid("crossId is required or could not be derived from name");
        }

        // A single Instant is read so that createdAt and updatedAt are identical on a new
        // connection.
        Instant now = Instant.now();
        KafkaExplorerConnection connection = KafkaExplorerConnection
            .builder()
            .id(UUID.randomUUID().toString())
            .crossId(crossId)
            .environmentId(input.environmentId())
            .organizationId(input.organizationId())
            .name(command.name())
            .description(command.description())
            .target(command.target())
            .security(command.security())
            .createdAt(now)
            .updatedAt(now)
            .build();

        // The lookup is scoped by environment, so the same crossId may exist in other
        // environments; a match here throws CONFLICT and create is never reached.
        crudService
            .findByCrossIdAndEnvironmentId(crossId, input.environmentId())
            .ifPresent(existing -> {
                throw new KafkaExplorerConnectionException(
                    "A connection with crossId [" + crossId + "] already exists in environment [" + input.environmentId() + "]",
                    KafkaExplorerConnectionException.Code.CONFLICT
                );
            });

        return new Output(crudService.create(connection));
    }

    /**
     * Checks the name, then the target and security through their own validators; security is
     * validated with the target's overlayFullyReplacesSecurity flag, so what is required of
     * security can depend on the target.
     */
    private void validate(CreateKafkaExplorerConnection command) {
        if (command == null || command.name() == null || command.name().isBlank()) {
            throw invalid("name is required");
        }
        ConnectionTarget.validate(command.target());
        ConnectionSecurity.validate(command.security(), command.target().overlayFullyReplacesSecurity());
    }

    private static KafkaExplorerConnectionException invalid(String message) {
        return new KafkaExplorerConnectionException(message, KafkaExplorerConnectionException.Code.INVALID_PARAMETERS);
    }

    public record Input(String environmentId, String organizationId, CreateKafkaExplorerConnection command) {}

    public record Output(KafkaExplorerConnection connection) {}
}
