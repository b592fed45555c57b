/*
 * Finds the groups a deployable belongs to by loading its general info through the deployable
 * port. It then hands those group ids, with the same execution context, to the groups port, which
 * returns each group together with its members.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableGeneral;
import com.mineza.gamma.module.aim.core.deployable.model.GroupWithMembers;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableGroupsPort;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

/**
 * Lists the members of the groups the deployable belongs to.
 */
@UseCase
public class GetGroupInheritedMembersUseCase {

    private final ApimDeployablePort apimDeployablePort;

    private final ApimDeployableGroupsPort apimDeployableGroupsPort;

    public GetGroupInheritedMembersUseCase(ApimDeployablePort apimDeployablePort, ApimDeployableGroupsPort apimDeployableGroupsPort) {
        this.apimDeployablePort = apimDeployablePort;
        this.apimDeployableGroupsPort = apimDeployableGroupsPort;
    }

    public record Input(String apiId, ExecutionContext executionContext, String userId) {}

    public record Output(List<GroupWithMembers> groups) {}

    public Output execute(Input input) {
        // The user id is needed only for this general lookup; the member query uses the execution
        // context alone.
        DeployableGeneral general = apimDeployablePort.getGeneral(input.apiId(), input.executionContext(), input.userId());
        // The group ids come from the deployable's general view rather than from the input, so the
        // result follows its current group assignment.
        List<GroupWithMembers> groups = apimDeployableGroupsPort.getGroupMembers(general.groups(), input.executionContext());
        return new Output(groups);
    }
}
