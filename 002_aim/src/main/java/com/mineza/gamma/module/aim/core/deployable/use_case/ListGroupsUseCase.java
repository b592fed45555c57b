/*
 * Lists group options by handing the execution context to the groups port and wrapping the
 * returned list unchanged in the output.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.GroupOption;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableGroupsPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

/**
 * Lists the groups available in the execution context.
 */
@UseCase
public class ListGroupsUseCase {

    private final ApimDeployableGroupsPort apimDeployableGroupsPort;

    public ListGroupsUseCase(ApimDeployableGroupsPort apimDeployableGroupsPort) {
        this.apimDeployableGroupsPort = apimDeployableGroupsPort;
    }

    public record Input(ExecutionContext executionContext) {}

    public record Output(List<GroupOption> groups) {}

    public Output execute(Input input) {
        // Only the execution context scopes this query; no user id or api id narrows the result.
        List<GroupOption> groups = apimDeployableGroupsPort.listGroups(input.executionContext());
        return new Output(groups);
    }
}
