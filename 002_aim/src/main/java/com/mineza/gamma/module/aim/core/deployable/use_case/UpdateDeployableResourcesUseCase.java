/*
 * Passes a resource update straight to the deployable port with the API id, command, execution
 * context and user id, and wraps the resource list the port returns. No checks run here, so any
 * validation rests with the port.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableResource;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableResourcesCommand;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

@UseCase
public class UpdateDeployableResourcesUseCase {

    private final ApimDeployablePort apimDeployablePort;

    public UpdateDeployableResourcesUseCase(ApimDeployablePort apimDeployablePort) {
        this.apimDeployablePort = apimDeployablePort;
    }

    public Output execute(Input input) {
        var resources = apimDeployablePort.updateResources(
            input.apiId(),
            input.command(),
            input.executionContext(),
            input.userId()
        );
        return new Output(resources);
    }

    /**
     * The user id travels alongside the execution context, and both reach the port unchanged.
     */
    public record Input(String apiId, UpdateDeployableResourcesCommand command, ExecutionContext executionContext, String userId) {}

    public record Output(List<DeployableResource> resources) {}
}
