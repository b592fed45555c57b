/*
 * Passes a free-text user search, scoped by the execution context, straight to the members port
 * and wraps the returned user options in an Output record. No filtering or validation happens
 * here.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.UserOption;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableMembersPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

@UseCase
public class SearchDeployableUsersUseCase {

    private final ApimDeployableMembersPort apimDeployableMembersPort;

    public SearchDeployableUsersUseCase(ApimDeployableMembersPort apimDeployableMembersPort) {
        this.apimDeployableMembersPort = apimDeployableMembersPort;
    }

    public Output execute(Input input) {
        // The query string reaches the port unchanged, so how an empty or null query behaves
        // depends on the port.
        return new Output(apimDeployableMembersPort.searchUsers(input.executionContext(), input.query()));
    }

    public record Input(ExecutionContext executionContext, String query) {}

    public record Output(List<UserOption> users) {}
}
