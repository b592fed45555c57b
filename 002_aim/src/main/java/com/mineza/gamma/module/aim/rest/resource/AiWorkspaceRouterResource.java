/*
 * Reads and replaces the router configuration of one AI workspace, whose id comes from the
 * apiProductId segment matched by the parent workspace resource. Both handlers pass the execution
 * context, the request user and the workspace id to a use case. Each maps the returned router to
 * WorkspaceRouterResponse, so a read and a write answer in the same shape.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.core.ai_workspace.use_case.GetWorkspaceRouterUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.UpdateWorkspaceRouterUseCase;
import com.mineza.gamma.module.aim.rest.RequestUser;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.UpdateWorkspaceRouterRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.WorkspaceRouterResponse;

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
 * REST resource exposing the per-workspace router, gated on {@link RolePermission#AI_WORKSPACE_PLAN}.
 */
public class AiWorkspaceRouterResource {

    @Inject
    private GetWorkspaceRouterUseCase getWorkspaceRouterUseCase;

    @Inject
    private UpdateWorkspaceRouterUseCase updateWorkspaceRouterUseCase;

    /**
     * JAX-RS fills this per request, and both handlers turn it into the acting user through
     * RequestUser.of.
     */
    @Context
    private SecurityContext securityContext;

    @GET
    @Permissions(@Permission(value = RolePermission.AI_WORKSPACE_PLAN, acls = RolePermissionAction.READ))
    @Produces(MediaType.APPLICATION_JSON)
    public WorkspaceRouterResponse getRouter(@PathParam("apiProductId") String apiProductId) {
        // Unlike the workspace detail read, this lookup also receives the request user.
        final var output = getWorkspaceRouterUseCase.execute(
            new GetWorkspaceRouterUseCase.Input(GraviteeContext.getExecutionContext(), RequestUser.of(securityContext), apiProductId)
        );
        return WorkspaceRouterResponse.from(output.router());
    }

    @PUT
    @Permissions(@Permission(value = RolePermission.AI_WORKSPACE_PLAN, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public WorkspaceRouterResponse updateRouter(
        @PathParam("apiProductId") String apiProductId,
        @Valid @NotNull UpdateWorkspaceRouterRequest request
    ) {
        // toCore turns the validated body into its core form. The response reflects the router the
        // use case returns after the update, rather than echoing the request back.
        final var output = updateWorkspaceRouterUseCase.execute(
            new UpdateWorkspaceRouterUseCase.Input(GraviteeContext.getExecutionContext(), RequestUser.of(securityContext), apiProductId, request.toCore())
        );
        return WorkspaceRouterResponse.from(output.router());
    }
}
