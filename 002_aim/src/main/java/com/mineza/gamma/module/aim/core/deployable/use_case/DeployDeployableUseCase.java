/*
 * Deploys a deployable by passing the API id, an optional label, the context and the user to the
 * go-live domain service, which does the work and returns the general view wrapped in Output.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableGoLiveDomainService;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableGeneral;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import org.jspecify.annotations.Nullable;

@UseCase
public class DeployDeployableUseCase {

    private final DeployableGoLiveDomainService goLive;

    public DeployDeployableUseCase(DeployableGoLiveDomainService goLive) {
        this.goLive = goLive;
    }

    /**
     * No checks happen here. A null label is passed through unchanged, so how a missing label is
     * handled is up to the domain service.
     */
    public Output execute(Input input) {
        DeployableGeneral result = goLive.deploy(
            input.apiId(),
            input.deploymentLabel(),
            input.executionContext(),
            input.userId()
        );
        return new Output(result);
    }

    /**
     * @param deploymentLabel optional deployment label; may be null.
     */
    public record Input(String apiId, @Nullable String deploymentLabel, ExecutionContext executionContext, String userId) {}

    public record Output(DeployableGeneral general) {}
}
