/*
 * Applies a CORS update command to a deployable through the deployable port and returns, wrapped
 * in Output, the configuration the port reports afterwards. The command is passed on without any
 * check here.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.CorsConfiguration;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableCorsCommand;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

@UseCase
public class UpdateDeployableCorsUseCase {

    private final ApimDeployablePort apimDeployablePort;

    public UpdateDeployableCorsUseCase(ApimDeployablePort apimDeployablePort) {
        this.apimDeployablePort = apimDeployablePort;
    }

    public Output execute(Input input) {
        // The user ID is forwarded with the change. The returned configuration is whatever the
        // port returns, not something built here from the command.
        CorsConfiguration cors = apimDeployablePort.updateCors(input.apiId(), input.command(), input.executionContext(), input.userId());
        return new Output(cors);
    }

    public record Input(String apiId, UpdateDeployableCorsCommand command, ExecutionContext executionContext, String userId) {}

    public record Output(CorsConfiguration cors) {}
}
