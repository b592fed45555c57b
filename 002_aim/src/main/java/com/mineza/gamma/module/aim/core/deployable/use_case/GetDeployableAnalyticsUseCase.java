/*
 * Reads analytics for one deployable with a single port call and wraps the result in Output.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableAnalytics;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

@UseCase
public class GetDeployableAnalyticsUseCase {

    private final ApimDeployablePort apimDeployablePort;

    public GetDeployableAnalyticsUseCase(ApimDeployablePort apimDeployablePort) {
        this.apimDeployablePort = apimDeployablePort;
    }

    public Output execute(Input input) {
        // The use case performs no access check of its own. userId is only forwarded with the
        // context, and any failure comes from the port.
        DeployableAnalytics analytics = apimDeployablePort.getAnalytics(input.apiId(), input.executionContext(), input.userId());
        return new Output(analytics);
    }

    public record Input(String apiId, ExecutionContext executionContext, String userId) {}

    public record Output(DeployableAnalytics analytics) {}
}
