/*
 * Forwards new subscription settings to the deployable port with the API id, execution context and
 * user id. It returns the settings the port hands back rather than the ones it was given.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableSubscriptionSettings;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

@UseCase
public class UpdateDeployableSubscriptionSettingsUseCase {

    private final ApimDeployablePort apimDeployablePort;

    public UpdateDeployableSubscriptionSettingsUseCase(ApimDeployablePort apimDeployablePort) {
        this.apimDeployablePort = apimDeployablePort;
    }

    public Output execute(Input input) {
        var settings = apimDeployablePort.updateSubscriptionSettings(
            input.apiId(),
            input.settings(),
            input.executionContext(),
            input.userId()
        );
        return new Output(settings);
    }

    /**
     * All four fields go to the port unchanged, and this class performs no check on the settings.
     */
    public record Input(
        String apiId,
        DeployableSubscriptionSettings settings,
        ExecutionContext executionContext,
        String userId
    ) {}

    public record Output(DeployableSubscriptionSettings settings) {}
}
