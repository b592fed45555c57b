/*
 * Removes a member from a deployable by forwarding the API id, the member id and the context to
 * the members port. Unlike adding a member, no role check happens here, so the use case itself
 * does not limit which member can be removed.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableMembersPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

@UseCase
public class DeleteDeployableMemberUseCase {

    private final ApimDeployableMembersPort apimDeployableMembersPort;

    public DeleteDeployableMemberUseCase(ApimDeployableMembersPort apimDeployableMembersPort) {
        this.apimDeployableMembersPort = apimDeployableMembersPort;
    }

    public void execute(Input input) {
        apimDeployableMembersPort.deleteMember(input.apiId(), input.memberId(), input.executionContext());
    }

    public record Input(String apiId, String memberId, ExecutionContext executionContext) {}
}
