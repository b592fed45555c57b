/*
 * Deploys an environment's edge configuration through EdgeDeploymentPort and then persists it
 * through EdgeConfigurationRepository, so storage only records configurations that were handed to
 * deployment.
 */
package com.mineza.gamma.module.edge.core.use_case;

import com.mineza.gamma.module.edge.core.model.EdgeConfiguration;
import com.mineza.gamma.module.edge.core.port.repository.EdgeConfigurationRepository;
import com.mineza.gamma.module.edge.core.port.service_provider.EdgeDeploymentPort;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class SaveEdgeConfigurationUseCase {

    private final EdgeConfigurationRepository repository;
    private final EdgeDeploymentPort deploymentPort;

    public Output execute(final Input input) {
        // Deploy runs first: if it throws, save is never reached and the stored configuration
        // stays as before; if save then fails, deployment has already happened.
        deploymentPort.deploy(input.orgId(), input.envId(), input.userId(), input.configuration());
        EdgeConfiguration saved = repository.save(input.envId(), input.configuration());
        // Output carries the value returned by the repository, not the input object.
        return new Output(saved);
    }

    public record Input(String orgId, String envId, String userId, EdgeConfiguration configuration) {}

    public record Output(EdgeConfiguration configuration) {}
}
