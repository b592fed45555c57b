/*
 * Starts or stops a deployable and returns the resulting general view, choosing the path from the
 * Input variant it receives. Starting goes through the go-live domain service, while stopping
 * calls the deployable port directly. Callers build the input with the static start and stop
 * factories on Input.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableGoLiveDomainService;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableGeneral;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

@UseCase
public class StartStopDeployableUseCase {

    private final ApimDeployablePort apimDeployablePort;
    private final DeployableGoLiveDomainService goLive;

    public StartStopDeployableUseCase(ApimDeployablePort apimDeployablePort, DeployableGoLiveDomainService goLive) {
        this.apimDeployablePort = apimDeployablePort;
        this.goLive = goLive;
    }

    public Output execute(Input input) {
        // Because Input is sealed with exactly two records, this switch needs no default branch.
        // Adding a third variant makes this switch fail to compile until it gets a case.
        DeployableGeneral general =
            switch (input) {
                case Input.Start start -> goLive.start(start.apiId(), start.executionContext(), start.userId());
                case Input.Stop stop -> apimDeployablePort.stop(stop.apiId(), stop.executionContext(), stop.userId());
            };
        return new Output(general);
    }

    // A single use case handles both actions; the action is carried by a sealed input.
    public sealed interface Input {
        String apiId();
        ExecutionContext executionContext();
        String userId();

        /**
         * Both records carry the same three fields, so only the record type decides which action
         * runs.
         */
        record Start(String apiId, ExecutionContext executionContext, String userId) implements Input {}
        record Stop(String apiId, ExecutionContext executionContext, String userId) implements Input {}

        /**
         * The factories keep call sites free of the nested record names, for example
         * Input.start(apiId, ctx, userId).
         */
        static Start start(String apiId, ExecutionContext executionContext, String userId) {
            return new Start(apiId, executionContext, userId);
        }

        static Stop stop(String apiId, ExecutionContext executionContext, String userId) {
            return new Stop(apiId, executionContext, userId);
        }
    }

    public record Output(DeployableGeneral general) {}
}
