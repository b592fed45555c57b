/*
 * Reads and updates the gateway entrypoint configuration of one AI workspace under the
 * AI_WORKSPACE_DEFINITION permission. Each handler sends the execution context and the
 * apiProductId, bound from the routing resource's path, to a use case. It then builds an
 * LlmProxyEntrypointsResponse from the entrypoint config and the exposed URLs that the use case
 * returns.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.core.ai_workspace.use_case.GetAiWorkspaceEntrypointsUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.UpdateAiWorkspaceEntrypointsUseCase;
import com.mineza.gamma.module.aim.rest.RequestUser;
import com.mineza.gamma.module.aim.rest.resource.dto.LlmProxyEntrypointsResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.UpdateLlmProxyEntrypointsRequest;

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
 * Per-workspace gateway entrypoint sub-resource.
 */
public class AiWorkspaceEntrypointsResource {

    @Inject
    private GetAiWorkspaceEntrypointsUseCase getAiWorkspaceEntrypointsUseCase;

    @Inject
    private UpdateAiWorkspaceEntrypointsUseCase updateAiWorkspaceEntrypointsUseCase;

    /**
     * Needed only for the update, where RequestUser.of builds the acting user from it.
     */
    @Context
    private SecurityContext securityContext;

    @GET
    @Permissions({ @Permission(value = RolePermission.AI_WORKSPACE_DEFINITION, acls = RolePermissionAction.READ) })
    @Produces(MediaType.APPLICATION_JSON)
    public LlmProxyEntrypointsResponse getEntrypoints(@PathParam("apiProductId") String apiProductId) {
        final var output = getAiWorkspaceEntrypointsUseCase.execute(
            new GetAiWorkspaceEntrypointsUseCase.Input(GraviteeContext.getExecutionContext(), apiProductId)
        );
        // The degraded flag comes from the read use case's output and is passed into the response
        // alongside the config and the URLs.
        return LlmProxyEntrypointsResponse.from(
            output.entrypointConfig(),
            output.exposedUrls(),
            output.degraded()
        );
    }

    @PUT
    @Permissions({ @Permission(value = RolePermission.AI_WORKSPACE_DEFINITION, acls = RolePermissionAction.UPDATE) })
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public LlmProxyEntrypointsResponse updateEntrypoints(
        @PathParam("apiProductId") String apiProductId,
        @Valid @NotNull UpdateLlmProxyEntrypointsRequest request
    ) {
        // toCore converts the request DTO to the core model before the use case sees it. The
        // acting user is passed only for this write.
        final var output = updateAiWorkspaceEntrypointsUseCase.execute(
            new UpdateAiWorkspaceEntrypointsUseCase.Input(
                GraviteeContext.getExecutionContext(),
                RequestUser.of(securityContext),
                apiProductId,
                request.toCore()
            )
        );
        // The response's degraded value is hard-coded to false here instead of coming from the use
        // case output, so every successful update reports it as not degraded.
        return LlmProxyEntrypointsResponse.from(output.entrypointConfig(), output.exposedUrls(), false);
    }
}
