/*
 * Replaces the group assignment of a deployable through the deployable port and returns the
 * deployable's general view that the port reports afterwards.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableGeneral;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Set;

@UseCase
public class UpdateDeployableGroupsUseCase {

    private final ApimDeployablePort apimDeployablePort;

    public UpdateDeployableGroupsUseCase(ApimDeployablePort apimDeployablePort) {
        this.apimDeployablePort = apimDeployablePort;
    }

    public Output execute(Input input) {
        // The set of group IDs is handed over as given, and an empty set gets no special handling
        // here. The result is the general view, not the group list itself.
        DeployableGeneral general = apimDeployablePort.updateGroups(input.apiId(), input.groupIds(), input.executionContext(), input.userId());
        return new Output(general);
    }

    public record Input(String apiId, Set<String> groupIds, ExecutionContext executionContext, String userId) {}

    public record Output(DeployableGeneral general) {}
}
