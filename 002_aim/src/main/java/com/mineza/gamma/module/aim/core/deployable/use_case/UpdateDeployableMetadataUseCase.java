/*
 * Updates one metadata entry of a deployable after two checks. First the validator checks the
 * name, format and value, then the new name must not already be used by a different entry. Both
 * checks run before the port's update call, so a failed check writes nothing. The uniqueness check
 * reads the deployable's current metadata through the same port.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableMetadataValidator;
import com.mineza.gamma.module.aim.core.deployable.exception.InvalidDeployableMetadataException;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMetadata;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableMetadataCommand;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableMetadataPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

@UseCase
public class UpdateDeployableMetadataUseCase {

    private final ApimDeployableMetadataPort apimDeployableMetadataPort;
    private final DeployableMetadataValidator validator;

    public UpdateDeployableMetadataUseCase(ApimDeployableMetadataPort apimDeployableMetadataPort, DeployableMetadataValidator validator) {
        this.apimDeployableMetadataPort = apimDeployableMetadataPort;
        this.validator = validator;
    }

    public Output execute(Input input) {
        var command = input.command();
        // Validation runs first, so a malformed command fails without the extra metadata read.
        validator.validate(command.name(), command.format(), command.value());
        requireNameNotTakenByAnotherEntry(input);
        var updated = apimDeployableMetadataPort.updateMetadata(input.apiId(), command, input.executionContext(), input.userId());
        return new Output(updated);
    }

    private void requireNameNotTakenByAnotherEntry(Input input) {
        var command = input.command();
        // The whole current metadata list is read with the two middle arguments null, and each
        // entry is compared with the command.
        boolean takenByAnother = apimDeployableMetadataPort
            .getMetadata(input.apiId(), null, null, input.executionContext(), input.userId())
            .stream()
            .anyMatch(metadata -> !metadata.key().equals(command.key()) && command.name().equalsIgnoreCase(metadata.name()));
        if (takenByAnother) {
            throw new InvalidDeployableMetadataException("A metadata entry named \"" + command.name() + "\" already exists.");
        }
    }

    public record Input(String apiId, UpdateDeployableMetadataCommand command, ExecutionContext executionContext, String userId) {}

    public record Output(DeployableMetadata metadata) {}
}
