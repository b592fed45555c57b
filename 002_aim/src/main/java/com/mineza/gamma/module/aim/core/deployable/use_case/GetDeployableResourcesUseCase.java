package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableResource;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

/**
 * Use case getting the resources for a deployable.
 */
@UseCase
public class GetDeployableResourcesUseCase {

    private final ApimDeployablePort apimDeployablePort;

    public GetDeployableResourcesUseCase(ApimDeployablePort apimDeployablePort) {
        this.apimDeployablePort = apimDeployablePort;
    }

    /**
     * Input for the getting resource.
     *
     * @param apiId id of the deployable the resources belong to
     * @param executionContext contains requestor's org and env ids
     * @param userId requestor's id
     */
    public record Input(String apiId, ExecutionContext executionContext, String userId) {}

    /**
     * Output for the getting resources.
     *
     * @param resources list of resources for a deployable
     */
    public record Output(List<DeployableResource> resources) {}

    /**
     * Performs the actual fetching of resources.
     *
     * @param input the adapted input provided by the API
     * @return the resources
     */
    public Output execute(Input input) {
        // Resources are read for the requesting user in the context's org and env. The list is
        // passed on as the port gives it, with no filtering, sorting or null handling here.
        List<DeployableResource> resources = apimDeployablePort.getResources(
            input.apiId(),
            input.executionContext(),
            input.userId()
        );
        return new Output(resources);
    }
}
