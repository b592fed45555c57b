/*
 * Fetches a deployable's CORS configuration through a single port call and returns it in Output.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.CorsConfiguration;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

@UseCase
public class GetDeployableCorsUseCase {

    private final ApimDeployablePort apimDeployablePort;

    public GetDeployableCorsUseCase(ApimDeployablePort apimDeployablePort) {
        this.apimDeployablePort = apimDeployablePort;
    }

    public Output execute(Input input) {
        // Nothing is validated here. apiId, context and userId go to the port as given, and any
        // failure comes from the port.
        CorsConfiguration cors = apimDeployablePort.getCors(input.apiId(), input.executionContext(), input.userId());
        return new Output(cors);
    }

    public record Input(String apiId, ExecutionContext executionContext, String userId) {}

    public record Output(CorsConfiguration cors) {}
}
