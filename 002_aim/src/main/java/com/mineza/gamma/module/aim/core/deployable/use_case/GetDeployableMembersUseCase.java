/*
 * Lists all members of a deployable in one port call, with no paging or filtering, and returns the
 * list in Output. Input has no userId, so this call is made without a user.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableMember;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableMembersPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

@UseCase
public class GetDeployableMembersUseCase {

    private final ApimDeployableMembersPort apimDeployableMembersPort;

    public GetDeployableMembersUseCase(ApimDeployableMembersPort apimDeployableMembersPort) {
        this.apimDeployableMembersPort = apimDeployableMembersPort;
    }

    public Output execute(Input input) {
        return new Output(apimDeployableMembersPort.getMembers(input.apiId(), input.executionContext()));
    }

    public record Input(String apiId, ExecutionContext executionContext) {}

    public record Output(List<DeployableMember> members) {}
}
