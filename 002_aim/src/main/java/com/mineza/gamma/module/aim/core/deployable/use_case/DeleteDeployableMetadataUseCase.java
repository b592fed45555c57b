/*
 * Deletes one metadata entry of a deployable, addressed by its key and not by its name, through a
 * single port call that also receives the context and userId.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableMetadataPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

@UseCase
public class DeleteDeployableMetadataUseCase {

    private final ApimDeployableMetadataPort apimDeployableMetadataPort;

    public DeleteDeployableMetadataUseCase(ApimDeployableMetadataPort apimDeployableMetadataPort) {
        this.apimDeployableMetadataPort = apimDeployableMetadataPort;
    }

    public void execute(Input input) {
        // Nothing is checked beforehand, so the port decides what happens when the key is unknown.
        apimDeployableMetadataPort.deleteMetadata(
            input.apiId(),
            input.key(),
            input.executionContext(),
            input.userId()
        );
    }

    public record Input(String apiId, String key, ExecutionContext executionContext, String userId) {}
}
