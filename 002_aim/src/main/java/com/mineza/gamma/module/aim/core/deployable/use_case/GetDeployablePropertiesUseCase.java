package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableProperty;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

/**
 * Use case getting the properties for a deployable.
 */
@UseCase
public class GetDeployablePropertiesUseCase {

    private final ApimDeployablePort apimDeployablePort;

    public GetDeployablePropertiesUseCase(ApimDeployablePort apimDeployablePort) {
        this.apimDeployablePort = apimDeployablePort;
    }

    /**
     * Input for getting properties.
     *
     * @param apiId id of the deployable the properties belong to
     * @param executionContext contains requestor's org and env ids
     * @param userId requestor's id
     */
    public record Input(String apiId, ExecutionContext executionContext, String userId) {}

    /**
     * Output for getting properties.
     *
     * @param properties list of properties for a deployable
     */
    public record Output(List<DeployableProperty> properties) {}

    /**
     * Performs the actual fetching of properties.
     *
     * @param input the adapted input provided by the API
     * @return the properties
     */
    public Output execute(Input input) {
        // Properties are read for the requesting user in the context's org and env. The list is
        // returned as the port gives it, with no filtering, sorting or null handling here.
        List<DeployableProperty> properties = apimDeployablePort.getProperties(
            input.apiId(),
            input.executionContext(),
            input.userId()
        );
        return new Output(properties);
    }
}
