/*
 * Rejects a property update whose keys repeat, then sends the API id, command, execution context
 * and user id to the deployable port and wraps the property list it returns. Validation runs
 * before the port call, so a duplicated key stops the request before anything is sent.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.exception.InvalidDeployablePropertiesException;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableProperty;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployablePropertiesCommand;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

@UseCase
public class UpdateDeployablePropertiesUseCase {

    private final ApimDeployablePort apimDeployablePort;

    public UpdateDeployablePropertiesUseCase(ApimDeployablePort apimDeployablePort) {
        this.apimDeployablePort = apimDeployablePort;
    }

    public Output execute(Input input) {
        validate(input.command().properties());
        var properties = apimDeployablePort.updateProperties(
            input.apiId(),
            input.command(),
            input.executionContext(),
            input.userId()
        );
        return new Output(properties);
    }

    private static void validate(List<? extends UpdateDeployablePropertiesCommand.PropertyItem> properties) {
        var seenKeys = new HashSet<String>();
        // A TreeSet lists each duplicate once and in sorted order, so keys a, b, a, a, b produce
        // "Duplicate property keys: a, b".
        var duplicateKeys = new TreeSet<String>();
        for (var property : properties) {
            // HashSet.add returns false for a key already seen; keys are compared exactly, so
            // "Key" and "key" do not clash.
            if (!seenKeys.add(property.key())) {
                duplicateKeys.add(property.key());
            }
        }
        if (!duplicateKeys.isEmpty()) {
            throw new InvalidDeployablePropertiesException("Duplicate property keys: " + String.join(", ", duplicateKeys));
        }
    }

    public record Input(String apiId, UpdateDeployablePropertiesCommand command, ExecutionContext executionContext, String userId) {}

    public record Output(List<DeployableProperty> properties) {}
}
