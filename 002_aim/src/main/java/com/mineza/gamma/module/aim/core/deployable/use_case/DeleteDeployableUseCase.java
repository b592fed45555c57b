/*
 * Removes a deployable from two places in sequence without any enclosing transaction. The API is
 * deleted through the APIM port, then the kind-specific GAMMA record is deleted for that API in
 * the caller's environment.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableKind;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DeployableGammaRecordPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

@UseCase
public class DeleteDeployableUseCase {

    private final ApimDeployablePort apimDeployablePort;
    private final DeployableGammaRecordPort deployableGammaRecordPort;

    public DeleteDeployableUseCase(ApimDeployablePort apimDeployablePort, DeployableGammaRecordPort deployableGammaRecordPort) {
        this.apimDeployablePort = apimDeployablePort;
        this.deployableGammaRecordPort = deployableGammaRecordPort;
    }

    // Deletes the API in APIM, then removes the GAMMA record for the requested kind.
    public void execute(Input input) {
        // If this call throws, the record removal below never runs and the record stays in place.
        apimDeployablePort.delete(
            input.apiId(),
            input.executionContext(),
            input.userId()
        );
        // This is reached only after the APIM deletion succeeded. If it fails, the API is already
        // gone while its record remains. The environment id comes from the context, so only the
        // caller's current environment is targeted.
        deployableGammaRecordPort.deleteForApi(
            input.kind(),
            input.apiId(),
            input.executionContext().getEnvironmentId()
        );
    }

    public record Input(String apiId, DeployableKind kind, ExecutionContext executionContext, String userId) {}
}
