/*
 * Hands a deployable's primary ownership to another user through the members port. It first
 * refuses any request that would also make the previous owner a primary owner.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.exception.InvalidDeployableRequestException;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableMembersPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import org.jspecify.annotations.Nullable;

@UseCase
public class TransferOwnershipUseCase {

    /**
     * Compared by exact, case-sensitive string equality, so only the literal PRIMARY_OWNER is
     * rejected.
     */
    private static final String PRIMARY_OWNER_ROLE = "PRIMARY_OWNER";

    private final ApimDeployableMembersPort apimDeployableMembersPort;

    public TransferOwnershipUseCase(ApimDeployableMembersPort apimDeployableMembersPort) {
        this.apimDeployableMembersPort = apimDeployableMembersPort;
    }

    public void execute(Input input) {
        // The check runs before the port call, so a rejected request changes nothing. A null role
        // name passes this check.
        if (PRIMARY_OWNER_ROLE.equals(input.previousOwnerNewRoleName())) {
            throw new InvalidDeployableRequestException("The previous owner cannot be reassigned the PRIMARY_OWNER role.");
        }
        apimDeployableMembersPort.transferOwnership(
            input.apiId(),
            input.userId(),
            input.userReference(),
            input.userType(),
            input.previousOwnerNewRoleName(),
            input.executionContext()
        );
    }

    /**
     * userId and userReference may both be null and are handed on as they are. Which of them
     * identifies the new owner is up to the port.
     */
    public record Input(
        String apiId,
        @Nullable String userId,
        @Nullable String userReference,
        String userType,
        String previousOwnerNewRoleName,
        ExecutionContext executionContext
    ) {}
}
