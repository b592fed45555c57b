/*
 * Adds a member with a chosen role to a deployable through the members port and returns the
 * created member in Output. The primary-owner role is refused before any port call, so that role
 * is never granted this way.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.exception.InvalidDeployableRequestException;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMember;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableMembersPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

@UseCase
public class AddDeployableMemberUseCase {

    /**
     * The check uses equals, so it is case-sensitive: "primary_owner" does not match this
     * constant.
     */
    private static final String PRIMARY_OWNER_ROLE = "PRIMARY_OWNER";

    private final ApimDeployableMembersPort apimDeployableMembersPort;

    public AddDeployableMemberUseCase(ApimDeployableMembersPort apimDeployableMembersPort) {
        this.apimDeployableMembersPort = apimDeployableMembersPort;
    }

    public Output execute(Input input) {
        // The constant is the receiver, so a null roleName does not throw here and is passed on to
        // the port as it is.
        if (PRIMARY_OWNER_ROLE.equals(input.roleName())) {
            throw new InvalidDeployableRequestException("A member cannot be added with the PRIMARY_OWNER role.");
        }
        DeployableMember member = apimDeployableMembersPort.addMember(input.apiId(), input.userId(), input.roleName(), input.executionContext());
        return new Output(member);
    }

    public record Input(String apiId, String userId, String roleName, ExecutionContext executionContext) {}

    public record Output(DeployableMember member) {}
}
