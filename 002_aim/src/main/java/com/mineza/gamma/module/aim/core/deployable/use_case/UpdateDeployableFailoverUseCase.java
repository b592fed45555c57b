/*
 * Applies a failover update command to a deployable through the deployable port and returns,
 * wrapped in Output, the failover configuration the port reports. No validation of the command
 * happens in this class.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.FailoverConfiguration;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableFailoverCommand;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

@UseCase
public class UpdateDeployableFailoverUseCase {

    private final ApimDeployablePort apimDeployablePort;

    public UpdateDeployableFailoverUseCase(ApimDeployablePort apimDeployablePort) {
        this.apimDeployablePort = apimDeployablePort;
    }

    public Output execute(Input input) {
        // The command, context and user ID go to the port unchanged, and the port's return value
        // becomes the output as is.
        FailoverConfiguration failover = apimDeployablePort.updateFailover(input.apiId(), input.command(), input.executionContext(), input.userId());
        return new Output(failover);
    }

    public record Input(String apiId, UpdateDeployableFailoverCommand command, ExecutionContext executionContext, String userId) {}

    public record Output(FailoverConfiguration failover) {}
}
