/*
 * Creates a metadata entry for a deployable after two checks, run in order. First the validator
 * checks the name, format and value. Then the key generated from the name must be non-empty and
 * must not match the key of an existing entry that has a different name. The port creates the
 * entry only if both checks pass, and the key check reads the full metadata list first, so each
 * create does a read before its write.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableMetadataValidator;
import com.mineza.gamma.module.aim.core.deployable.exception.InvalidDeployableMetadataException;
import com.mineza.gamma.module.aim.core.deployable.model.CreateDeployableMetadataCommand;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMetadata;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableMetadataPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.common.utils.IdGenerator;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

@UseCase
public class CreateDeployableMetadataUseCase {

    private final ApimDeployableMetadataPort apimDeployableMetadataPort;
    private final DeployableMetadataValidator validator;

    public CreateDeployableMetadataUseCase(ApimDeployableMetadataPort apimDeployableMetadataPort, DeployableMetadataValidator validator) {
        this.apimDeployableMetadataPort = apimDeployableMetadataPort;
        this.validator = validator;
    }

    public Output execute(Input input) {
        CreateDeployableMetadataCommand command = input.command();
        // This runs before the key check, so a rejected name, format or value fails without the
        // listing call being made.
        validator.validate(command.name(), command.format(), command.value());
        requireAddressableAndUniqueKey(input);
        DeployableMetadata created = apimDeployableMetadataPort.createMetadata(
            input.apiId(),
            command,
            input.executionContext(),
            input.userId()
        );
        return new Output(created);
    }

    private void requireAddressableAndUniqueKey(Input input) {
        CreateDeployableMetadataCommand command = input.command();
        // The key is derived from the name by IdGenerator. A name from which the generator
        // produces nothing gives a null or empty key and is rejected below.
        String key = IdGenerator.generate(command.name());
        if (key == null || key.isEmpty()) {
            throw new InvalidDeployableMetadataException(
                "Metadata name \"" + command.name() + "\" contains no character that can form a key. Include at least one letter or digit."
            );
        }
        // Reject a name whose generated key matches an existing entry with a different name.
        // List failures propagate.
        List<DeployableMetadata> existing = apimDeployableMetadataPort.getMetadata(
            input.apiId(),
            null,
            null,
            input.executionContext(),
            input.userId()
        );
        // A key match is allowed when the names are equal ignoring case. For example, creating
        // "Owner" while "owner" exists passes this check, but any differently spelled name that
        // produces the same key is rejected.
        boolean collidesWithDifferentName = existing
            .stream()
            .anyMatch(m -> key.equals(m.key()) && !command.name().equalsIgnoreCase(m.name()));
        if (collidesWithDifferentName) {
            throw new InvalidDeployableMetadataException(
                "Metadata name \"" + command.name() + "\" generates the same key as an existing entry. Choose a name that differs by more than punctuation or case."
            );
        }
    }

    public record Input(String apiId, CreateDeployableMetadataCommand command, ExecutionContext executionContext, String userId) {}

    public record Output(DeployableMetadata metadata) {}
}
