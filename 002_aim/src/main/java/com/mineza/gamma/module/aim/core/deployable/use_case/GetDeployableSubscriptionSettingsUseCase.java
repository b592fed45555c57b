/*
 * Fetches one deployable's subscription settings by passing its api id and execution context to
 * the APIM deployable port, then wraps the port's result unchanged in the output record.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableSubscriptionSettings;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

/**
 * Use case getting the subscription settings of a deployable.
 */
@UseCase
public class GetDeployableSubscriptionSettingsUseCase {

    private final ApimDeployablePort apimDeployablePort;

    public GetDeployableSubscriptionSettingsUseCase(ApimDeployablePort apimDeployablePort) {
        this.apimDeployablePort = apimDeployablePort;
    }

    public record Input(String apiId, ExecutionContext executionContext) {}

    public record Output(DeployableSubscriptionSettings settings) {}

    /**
     * Unlike the other deployable lookups here, this one takes no user id; the port's answer is
     * returned as is.
     */
    public Output execute(Input input) {
        return new Output(apimDeployablePort.getSubscriptionSettings(input.apiId(), input.executionContext()));
    }
}
