/*
 * Reads and updates the analytics settings of the AI workspace tied to an API product. Both
 * endpoints hand the current execution context from GraviteeContext and the apiProductId path
 * value to their use case, then map the returned analytics through
 * WorkspaceAnalyticsResponse.from. The update also sends the requesting user, built from the
 * injected SecurityContext.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.core.ai_workspace.use_case.GetAiWorkspaceAnalyticsUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.UpdateAiWorkspaceAnalyticsUseCase;
import com.mineza.gamma.module.aim.rest.RequestUser;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.UpdateWorkspaceAnalyticsRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.WorkspaceAnalyticsResponse;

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

public class AiWorkspaceAnalyticsResource {

    @Inject
    private GetAiWorkspaceAnalyticsUseCase getAiWorkspaceAnalyticsUseCase;

    @Inject
    private UpdateAiWorkspaceAnalyticsUseCase updateAiWorkspaceAnalyticsUseCase;

    /**
     * JAX-RS injects this context for each request. Only the update reads the caller from it,
     * through RequestUser.of.
     */
    @Context
    private SecurityContext securityContext;

    @GET
    @Permissions({ @Permission(value = RolePermission.AI_WORKSPACE_DEFINITION, acls = { RolePermissionAction.READ }) })
    @Produces(MediaType.APPLICATION_JSON)
    public WorkspaceAnalyticsResponse getAnalytics(@PathParam("apiProductId") String apiProductId) {
        // Reading needs only READ on the workspace definition. The output is mapped the same way
        // as the update's, so both endpoints return the same response shape.
        GetAiWorkspaceAnalyticsUseCase.Output output = getAiWorkspaceAnalyticsUseCase.execute(
            new GetAiWorkspaceAnalyticsUseCase.Input(GraviteeContext.getExecutionContext(), apiProductId)
        );
        return WorkspaceAnalyticsResponse.from(output.analytics());
    }

    @PUT
    @Permissions({ @Permission(value = RolePermission.AI_WORKSPACE_DEFINITION, acls = { RolePermissionAction.UPDATE }) })
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public WorkspaceAnalyticsResponse updateAnalytics(
        @PathParam("apiProductId") String apiProductId,
        @Valid @NotNull UpdateWorkspaceAnalyticsRequest request
    ) {
        // Bean Validation on the body rejects a null or constraint-breaking request before this
        // call. Only the request's analytics value is forwarded, together with the user and the
        // product id.
        UpdateAiWorkspaceAnalyticsUseCase.Output output = updateAiWorkspaceAnalyticsUseCase.execute(
            new UpdateAiWorkspaceAnalyticsUseCase.Input(
                GraviteeContext.getExecutionContext(),
                RequestUser.of(securityContext),
                apiProductId,
                request.analytics()
            )
        );
        // The response reflects the analytics the use case returns, not the raw request.
        return WorkspaceAnalyticsResponse.from(output.analytics());
    }
}
