/*
 * Applies an update to a deployable's general settings through the deployable port and returns,
 * wrapped in Output, the general view the port reports. The command is not inspected or validated
 * here.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableGeneral;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableGeneralCommand;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

@UseCase
public class UpdateDeployableGeneralUseCase {

    private final ApimDeployablePort apimDeployablePort;

    public UpdateDeployableGeneralUseCase(ApimDeployablePort apimDeployablePort) {
        this.apimDeployablePort = apimDeployablePort;
    }

    public Output execute(Input input) {
        // The result comes from the port after the update, so it reflects whatever the port stored
        // rather than just the command's fields.
        DeployableGeneral general = apimDeployablePort.updateGeneral(input.apiId(), input.command(), input.executionContext(), input.userId());
        return new Output(general);
    }

    public record Input(String apiId, UpdateDeployableGeneralCommand command, ExecutionContext executionContext, String userId) {}

    public record Output(DeployableGeneral general) {}
}
