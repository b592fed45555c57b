/*
 * Fetches a deployable's failover configuration through a single port call and returns it in
 * Output.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.FailoverConfiguration;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

@UseCase
public class GetDeployableFailoverUseCase {

    private final ApimDeployablePort apimDeployablePort;

    public GetDeployableFailoverUseCase(ApimDeployablePort apimDeployablePort) {
        this.apimDeployablePort = apimDeployablePort;
    }

    public Output execute(Input input) {
        // No checks happen here. apiId, context and userId are forwarded as given, so an unknown
        // API or a denied user can only surface from the port.
        FailoverConfiguration failover = apimDeployablePort.getFailover(input.apiId(), input.executionContext(), input.userId());
        return new Output(failover);
    }

    public record Input(String apiId, ExecutionContext executionContext, String userId) {}

    public record Output(FailoverConfiguration failover) {}
}
