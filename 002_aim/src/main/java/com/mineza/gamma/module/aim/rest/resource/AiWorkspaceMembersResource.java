/*
 * Manages the users of one AI workspace: adding a user with a reference and a budget, listing
 * users a page at a time, reporting usage, revealing a user's API key, changing the assigned
 * budget and removing the user. Each action is guarded by the AI_WORKSPACE_USER permission.
 * Handlers build a use case Input from the execution context, usually the acting user, and the
 * apiProductId bound by the routing resource. After creation, users are addressed by
 * subscriptionId rather than by user id. Responses that show users resolve display names through
 * OwnerDisplayNames with the UserService, either for one user via profilesOf or for a whole page
 * at once.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceUser;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.AddWorkspaceUserUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.AssignWorkspaceUserBudgetUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.GetWorkspaceUsersUsageUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.ListWorkspaceUsersUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.RemoveWorkspaceUserUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.RevealWorkspaceUserApiKeyUseCase;
import com.mineza.gamma.module.aim.rest.RequestUser;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.AddWorkspaceUserRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.AiWorkspacePage;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.AssignWorkspaceUserBudgetRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.WorkspaceUsageResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.WorkspaceUserApiKeyResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.WorkspaceUserResponse;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.UserService;
import io.gravitee.rest.api.service.common.GraviteeContext;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.util.Collections;

/**
 * AI Workspace user sub-resource.
 */
public class AiWorkspaceMembersResource {

    /**
     * Used only to resolve display names through OwnerDisplayNames; it is never passed to a use
     * case.
     */
    @Inject
    private UserService userService;

    @Inject
    private AddWorkspaceUserUseCase addWorkspaceUserUseCase;

    @Inject
    private ListWorkspaceUsersUseCase listWorkspaceUsersUseCase;

    @Inject
    private RevealWorkspaceUserApiKeyUseCase revealWorkspaceUserApiKeyUseCase;

    @Inject
    private GetWorkspaceUsersUsageUseCase getWorkspaceUsersUsageUseCase;

    @Inject
    private AssignWorkspaceUserBudgetUseCase assignWorkspaceUserBudgetUseCase;

    @Inject
    private RemoveWorkspaceUserUseCase removeWorkspaceUserUseCase;

    /**
     * Read for each request to build the acting user for add, reveal, usage, budget assignment and
     * removal; listUsers does not use it.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * Used by addUser to build the Location of the new workspace user.
     */
    @Context
    private UriInfo uriInfo;

    @POST
    @Permissions({ @Permission(value = RolePermission.AI_WORKSPACE_USER, acls = RolePermissionAction.CREATE) })
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addUser(@PathParam("apiProductId") String apiProductId, @Valid @NotNull AddWorkspaceUserRequest request) {
        final var output = addWorkspaceUserUseCase.execute(
            new AddWorkspaceUserUseCase.Input(
                GraviteeContext.getExecutionContext(),
                RequestUser.of(securityContext),
                apiProductId,
                request.userId(),
                request.reference(),
                request.budgetId()
            )
        );
        // Display names are resolved for the one added user and folded into the DTO before the
        // Location is built.
        final var dto = WorkspaceUserResponse.from(output.user(), this.profilesOf(output.user()));
        // The Location is keyed by the subscription id from the DTO, which is the id the PUT,
        // DELETE and api-key paths take, not the user id.
        return Response.created(ResourceLocations.child(uriInfo, dto.subscriptionId())).entity(dto).build();
    }

    /**
     * Revealing a key is a GET, but it requires the UPDATE action on AI_WORKSPACE_USER rather than
     * READ, so a caller with only read rights gets no key.
     */
    @GET
    @Path("{subscriptionId}/api-key")
    @Permissions({ @Permission(value = RolePermission.AI_WORKSPACE_USER, acls = RolePermissionAction.UPDATE) })
    @Produces(MediaType.APPLICATION_JSON)
    public WorkspaceUserApiKeyResponse revealUserApiKey(
        @PathParam("apiProductId") String apiProductId,
        @PathParam("subscriptionId") String subscriptionId
    ) {
        final var output = revealWorkspaceUserApiKeyUseCase.execute(
            new RevealWorkspaceUserApiKeyUseCase.Input(
                GraviteeContext.getExecutionContext(),
                RequestUser.of(securityContext),
                apiProductId,
                subscriptionId
            )
        );
        // Wraps the key string returned by the use case in a single-field response.
        return new WorkspaceUserApiKeyResponse(output.apiKey());
    }

    @GET
    @Permissions({ @Permission(value = RolePermission.AI_WORKSPACE_USER, acls = RolePermissionAction.READ) })
    @Produces(MediaType.APPLICATION_JSON)
    public AiWorkspacePage<WorkspaceUserResponse> listUsers(
        @PathParam("apiProductId") String apiProductId,
        @QueryParam("page") @DefaultValue("1") @Min(1) int page,
        @QueryParam("perPage") @DefaultValue("10") @Min(1) @Max(100) int perPage
    ) {
        // page and perPage reach the use case exactly as received, without a one-based to
        // zero-based shift, and no acting user is passed.
        final var output = listWorkspaceUsersUseCase.execute(
            new ListWorkspaceUsersUseCase.Input(GraviteeContext.getExecutionContext(), apiProductId, page, perPage)
        );
        // Names for the whole page are resolved in one forIds call over the list of user ids, not
        // once per user. For example, a page of 10 users gives one call with 10 ids.
        final OwnerDisplayNames.Resolved profiles = OwnerDisplayNames.forIds(
            userService,
            GraviteeContext.getExecutionContext(),
            output.users().stream().map(WorkspaceUser::userId).toList()
        );
        // Echoes the requested page and perPage with the total count from the use case, and maps
        // each user with the shared name lookup.
        return AiWorkspacePage.of(
            output.users().stream().map(u -> WorkspaceUserResponse.from(u, profiles)).toList(),
            page,
            perPage,
            output.total()
        );
    }

    @GET
    @Path("usage")
    @Permissions({ @Permission(value = RolePermission.AI_WORKSPACE_USER, acls = RolePermissionAction.READ) })
    @Produces(MediaType.APPLICATION_JSON)
    public WorkspaceUsageResponse getUsersUsage(
        @PathParam("apiProductId") String apiProductId,
        @QueryParam("page") @DefaultValue("1") @Min(1) int page,
        @QueryParam("perPage") @DefaultValue("10") @Min(1) @Max(100) int perPage
    ) {
        // Takes the same paging bounds as listUsers, but also passes the acting user; the whole
        // output is mapped by WorkspaceUsageResponse.from.
        final var output = getWorkspaceUsersUsageUseCase.execute(
            new GetWorkspaceUsersUsageUseCase.Input(GraviteeContext.getExecutionContext(), RequestUser.of(securityContext), apiProductId, page, perPage)
        );
        return WorkspaceUsageResponse.from(output);
    }

    @PUT
    @Path("{subscriptionId}")
    @Permissions({ @Permission(value = RolePermission.AI_WORKSPACE_USER, acls = RolePermissionAction.UPDATE) })
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public WorkspaceUserResponse assignUserBudget(
        @PathParam("apiProductId") String apiProductId,
        @PathParam("subscriptionId") String subscriptionId,
        @Valid @NotNull AssignWorkspaceUserBudgetRequest request
    ) {
        // Sends the request's budgetId to the use case for the subscription in the path, then
        // resolves that one user's display name for the reply.
        final var output = assignWorkspaceUserBudgetUseCase.execute(
            new AssignWorkspaceUserBudgetUseCase.Input(
                GraviteeContext.getExecutionContext(),
                RequestUser.of(securityContext),
                apiProductId,
                subscriptionId,
                request.budgetId()
            )
        );
        return WorkspaceUserResponse.from(output.user(), this.profilesOf(output.user()));
    }

    /**
     * Answers 204 No Content with no body, and the use case result is not read.
     */
    @DELETE
    @Path("{subscriptionId}")
    @Permissions({ @Permission(value = RolePermission.AI_WORKSPACE_USER, acls = RolePermissionAction.DELETE) })
    public Response removeUser(@PathParam("apiProductId") String apiProductId, @PathParam("subscriptionId") String subscriptionId) {
        removeWorkspaceUserUseCase.execute(
            new RemoveWorkspaceUserUseCase.Input(
                GraviteeContext.getExecutionContext(),
                RequestUser.of(securityContext),
                apiProductId,
                subscriptionId
            )
        );
        return Response.noContent().build();
    }

    /**
     * Resolves the display name of a single workspace user through
     * {@link OwnerDisplayNames}, as the list endpoint does for all users.
     */
    private OwnerDisplayNames.Resolved profilesOf(WorkspaceUser user) {
        // Collections.singletonList gives an immutable one-element list holding the user's id.
        return OwnerDisplayNames.forIds(userService, GraviteeContext.getExecutionContext(), Collections.singletonList(user.userId()));
    }
}
