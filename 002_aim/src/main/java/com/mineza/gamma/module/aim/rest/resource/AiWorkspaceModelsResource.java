/*
 * Serves the model and provider list of one AI workspace, identified by the apiProductId path
 * segment that the parent workspace resource's locator has already matched. Each endpoint builds a
 * use-case input from the execution context, the workspace id and, for writes, the request user.
 * It runs the use case and passes the provider list from the output to toDtos. Because every
 * method ends in toDtos, reads and writes answer in the same shape: the provider list the use case
 * returns, not only the entry that changed.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.core.ai_workspace.use_case.AddWorkspaceModelUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.AddWorkspaceModelsUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.ListWorkspaceModelsUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.RemoveWorkspaceModelUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.UpdateWorkspaceProviderUseCase;
import com.mineza.gamma.module.aim.core.llm.domain_service.ManagedProviderRoutingNames;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.rest.RequestUser;
import com.mineza.gamma.module.aim.rest.resource.dto.LlmProviderDto;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.common.GraviteeContext;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.SecurityContext;

import java.util.List;
import java.util.function.Function;

/**
 * REST resource exposing the per-workspace model registry, gated on
 * {@link RolePermission#AI_WORKSPACE_DEFINITION}. Every operation answers with the workspace's resulting list of
 * providers as {@code List<LlmProviderDto>}.
 */
public class AiWorkspaceModelsResource {

    /**
     * Produces, for a given environment, a function that names managed providers; only toDtos
     * reads it, so every response uses the same naming source.
     */
    @Inject
    private ManagedProviderRoutingNames managedProviderRoutingNames;

    @Inject
    private ListWorkspaceModelsUseCase listWorkspaceModelsUseCase;

    @Inject
    private AddWorkspaceModelUseCase addWorkspaceModelUseCase;

    @Inject
    private AddWorkspaceModelsUseCase addWorkspaceModelsUseCase;

    @Inject
    private UpdateWorkspaceProviderUseCase updateWorkspaceProviderUseCase;

    @Inject
    private RemoveWorkspaceModelUseCase removeWorkspaceModelUseCase;

    /**
     * JAX-RS injects this per request; RequestUser.of turns it into the acting user for each
     * mutating call.
     */
    @Context
    private SecurityContext securityContext;

    @GET
    @Permissions(@Permission(value = RolePermission.AI_WORKSPACE_DEFINITION, acls = RolePermissionAction.READ))
    @Produces(MediaType.APPLICATION_JSON)
    public List<LlmProviderDto> listModels(@PathParam("apiProductId") String apiProductId) {
        // Listing needs only the execution context and the workspace id; unlike the write
        // endpoints, it passes no request user into the input.
        final var output = listWorkspaceModelsUseCase.execute(new ListWorkspaceModelsUseCase.Input(
            GraviteeContext.getExecutionContext(), apiProductId
        ));
        return toDtos(output.providers());
    }

    @POST
    @Permissions(@Permission(value = RolePermission.AI_WORKSPACE_DEFINITION, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public List<LlmProviderDto> addModel(
        @PathParam("apiProductId") String apiProductId,
        @Valid @NotNull LlmProviderDto provider
    ) {
        // The single-provider body is validated as non-null and @Valid before this runs, so toCore
        // is always called on a present DTO.
        final var output = addWorkspaceModelUseCase.execute(new AddWorkspaceModelUseCase.Input(
            GraviteeContext.getExecutionContext(),
            RequestUser.of(securityContext),
            apiProductId,
            provider.toCore()
        ));
        return toDtos(output.providers());
    }

    @POST
    @Path("_bulk")
    @Permissions(@Permission(value = RolePermission.AI_WORKSPACE_DEFINITION, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public List<LlmProviderDto> addModels(
        @PathParam("apiProductId") String apiProductId,
        @NotEmpty List<@Valid @NotNull LlmProviderDto> providers
    ) {
        // The bulk body must be non-empty and hold no null entries. Each DTO is converted with
        // toCore, and the stream's toList keeps request order, so a body of [a, b] reaches the use
        // case as [core(a), core(b)].
        final var output = addWorkspaceModelsUseCase.execute(new AddWorkspaceModelsUseCase.Input(
            GraviteeContext.getExecutionContext(),
            RequestUser.of(securityContext),
            apiProductId,
            providers.stream().map(LlmProviderDto::toCore).toList()
        ));
        return toDtos(output.providers());
    }

    @PUT
    @Path("{providerKey}")
    @Permissions(@Permission(value = RolePermission.AI_WORKSPACE_DEFINITION, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public List<LlmProviderDto> updateProvider(
        @PathParam("apiProductId") String apiProductId,
        @PathParam("providerKey") String providerKey,
        @Valid @NotNull LlmProviderDto provider
    ) {
        // The provider to change comes from the providerKey path segment, while its new content
        // comes from the body; both go to the use case as separate values.
        final var output = updateWorkspaceProviderUseCase.execute(new UpdateWorkspaceProviderUseCase.Input(
            GraviteeContext.getExecutionContext(),
            RequestUser.of(securityContext),
            apiProductId,
            providerKey,
            provider.toCore()
        ));
        return toDtos(output.providers());
    }

    @DELETE
    @Path("{providerKey}/{modelKey}")
    @Permissions(@Permission(value = RolePermission.AI_WORKSPACE_DEFINITION, acls = RolePermissionAction.UPDATE))
    @Produces(MediaType.APPLICATION_JSON)
    public List<LlmProviderDto> removeModel(
        @PathParam("apiProductId") String apiProductId,
        @PathParam("providerKey") String providerKey,
        @PathParam("modelKey") String modelKey
    ) {
        // Both keys come from the path and no body is read, so DELETE on .../models/p1/m1 passes
        // providerKey p1 and modelKey m1.
        final RemoveWorkspaceModelUseCase.Output output = removeWorkspaceModelUseCase.execute(
            new RemoveWorkspaceModelUseCase.Input(
                GraviteeContext.getExecutionContext(),
                RequestUser.of(securityContext),
                apiProductId,
                providerKey,
                modelKey
            )
        );
        return toDtos(output.providers());
    }

    /**
     * Looks up the routing-name function for the current execution context's environment id on
     * every call. Each core provider then goes through LlmProviderDto.fromCore together with that
     * function, keeping list order, and an empty provider list yields an empty DTO list.
     */
    private List<LlmProviderDto> toDtos(final List<LlmProvider> providers) {
        final Function<LlmProvider.Managed, String> routingNames = managedProviderRoutingNames.forEnvironment(
            GraviteeContext.getExecutionContext().getEnvironmentId()
        );
        return providers.stream().map(p -> LlmProviderDto.fromCore(p, routingNames)).toList();
    }
}
