/*
 * Reads and replaces the LLM Proxy connection settings of one AI workspace, guarded by the
 * AI_WORKSPACE_DEFINITION permission with READ or UPDATE. Both handlers call a use case with the
 * execution context and the apiProductId path value, which is bound from the path of the resource
 * that routes here. Each maps the returned connection settings with
 * WorkspaceConnectionSettingsResponse.from.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.core.ai_workspace.use_case.GetWorkspaceConnectionSettingsUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.UpdateWorkspaceConnectionSettingsUseCase;
import com.mineza.gamma.module.aim.rest.RequestUser;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.UpdateWorkspaceConnectionSettingsRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.WorkspaceConnectionSettingsResponse;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.common.GraviteeContext;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.SecurityContext;

/**
 * Per-workspace LLM Proxy connection settings sub-resource.
 */
public class AiWorkspaceConnectionSettingsResource {

    @Inject
    private GetWorkspaceConnectionSettingsUseCase getWorkspaceConnectionSettingsUseCase;

    @Inject
    private UpdateWorkspaceConnectionSettingsUseCase updateWorkspaceConnectionSettingsUseCase;

    /**
     * Read only by the update handler; the GET handler does not pass the caller to its use case.
     */
    @Context
    private SecurityContext securityContext;

    @GET
    @Permissions({ @Permission(value = RolePermission.AI_WORKSPACE_DEFINITION, acls = RolePermissionAction.READ) })
    @Produces(MediaType.APPLICATION_JSON)
    public WorkspaceConnectionSettingsResponse getConnectionSettings(@PathParam("apiProductId") String apiProductId) {
        // Only the execution context and the workspace id are passed, so no user identity goes
        // with a read.
        final var output = getWorkspaceConnectionSettingsUseCase.execute(
            new GetWorkspaceConnectionSettingsUseCase.Input(GraviteeContext.getExecutionContext(), apiProductId)
        );
        return WorkspaceConnectionSettingsResponse.from(output.connectionSettings());
    }

    @PUT
    @Permissions({ @Permission(value = RolePermission.AI_WORKSPACE_DEFINITION, acls = RolePermissionAction.UPDATE) })
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public WorkspaceConnectionSettingsResponse updateConnectionSettings(
        @PathParam("apiProductId") String apiProductId,
        @Valid @NotNull UpdateWorkspaceConnectionSettingsRequest request
    ) {
        // Passes the request's shared configuration together with the acting user. It answers with
        // the settings object the use case returns, rather than echoing the request body.
        final var output = updateWorkspaceConnectionSettingsUseCase.execute(
            new UpdateWorkspaceConnectionSettingsUseCase.Input(
                GraviteeContext.getExecutionContext(),
                RequestUser.of(securityContext),
                apiProductId,
                request.sharedConfiguration()
            )
        );
        return WorkspaceConnectionSettingsResponse.from(output.connectionSettings());
    }
}
