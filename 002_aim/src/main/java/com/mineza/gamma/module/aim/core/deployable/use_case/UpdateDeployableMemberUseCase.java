/*
 * Changes a deployable member's role through the members port and returns the updated member. It
 * refuses any attempt to give a member the primary-owner role by this route.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.exception.InvalidDeployableRequestException;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMember;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableMembersPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

@UseCase
public class UpdateDeployableMemberUseCase {

    /**
     * Same literal as in TransferOwnershipUseCase, and matched here the same way: exact and
     * case-sensitive.
     */
    private static final String PRIMARY_OWNER_ROLE = "PRIMARY_OWNER";

    private final ApimDeployableMembersPort apimDeployableMembersPort;

    public UpdateDeployableMemberUseCase(ApimDeployableMembersPort apimDeployableMembersPort) {
        this.apimDeployableMembersPort = apimDeployableMembersPort;
    }

    public Output execute(Input input) {
        // Checked before the port is called, so a rejected request leaves membership untouched. A
        // null role name is not rejected here.
        if (PRIMARY_OWNER_ROLE.equals(input.roleName())) {
            throw new InvalidDeployableRequestException("A member cannot be promoted to the PRIMARY_OWNER role this way.");
        }
        DeployableMember member = apimDeployableMembersPort.updateMember(
            input.apiId(),
            input.memberId(),
            input.roleName(),
            input.executionContext()
        );
        return new Output(member);
    }

    public record Input(String apiId, String memberId, String roleName, ExecutionContext executionContext) {}

    public record Output(DeployableMember member) {}
}
