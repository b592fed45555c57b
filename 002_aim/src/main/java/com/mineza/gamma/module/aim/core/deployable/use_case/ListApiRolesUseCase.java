/*
 * Lists the API role names of one organization by forwarding the organization id to the members
 * port and wrapping the returned names.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableMembersPort;

import io.gravitee.apim.core.UseCase;

import java.util.List;

/**
 * Lists the API role names in the caller's organization.
 */
@UseCase
public class ListApiRolesUseCase {

    private final ApimDeployableMembersPort apimDeployableMembersPort;

    public ListApiRolesUseCase(ApimDeployableMembersPort apimDeployableMembersPort) {
        this.apimDeployableMembersPort = apimDeployableMembersPort;
    }

    public record Input(String organizationId) {}

    public record Output(List<String> roles) {}

    public Output execute(Input input) {
        // Only the organization id scopes this query; no environment or user narrows it.
        List<String> roles = apimDeployableMembersPort.listApiRoles(input.organizationId());
        return new Output(roles);
    }
}
