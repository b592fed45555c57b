/*
 * Handles the AI workspace collection and single workspaces, and routes deeper paths to
 * sub-resources for each area. Collection operations (create, name check, list) require the
 * environment-level AI workspace permission. Operations on one workspace id require the workspace
 * definition permission. Each handler builds a use-case input from the thread's execution context,
 * usually the request user, and path or body values, then maps the output to a response DTO. The
 * locators get sub-resource instances through ResourceContext so that their injected fields are
 * filled, and those instances read apiProductId from the same matched path.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspaceListCriteria;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspaceListSort;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.CreateAiWorkspaceUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.DeleteAiWorkspaceUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.DeployAiWorkspaceUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.GetAiWorkspacePermissionsUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.GetAiWorkspaceUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.ListAiWorkspacesUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.UpdateAiWorkspaceUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.VerifyAiWorkspaceNameUseCase;
import com.mineza.gamma.module.aim.rest.RequestUser;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.AiWorkspaceDetailResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.AiWorkspacePage;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.AiWorkspaceResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.CreateAiWorkspaceRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.UpdateAiWorkspaceRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.VerifyAiWorkspaceNameRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.VerifyAiWorkspaceNameResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.WorkspaceAnalyticsResponse;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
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
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.util.Map;

/**
 * REST resource exposing the {@code AiWorkspace} aggregate and its sub-resources. The resource is a thin shim over
 * the use cases and maps their outputs to wire DTOs.
 */
public class AiWorkspaceResource {

    static final int MAX_PER_PAGE = 100;

    @Inject
    private CreateAiWorkspaceUseCase createAiWorkspaceUseCase;

    @Inject
    private ListAiWorkspacesUseCase listAiWorkspacesUseCase;

    @Inject
    private VerifyAiWorkspaceNameUseCase verifyAiWorkspaceNameUseCase;

    @Inject
    private GetAiWorkspaceUseCase getAiWorkspaceUseCase;

    @Inject
    private GetAiWorkspacePermissionsUseCase getAiWorkspacePermissionsUseCase;

    @Inject
    private UpdateAiWorkspaceUseCase updateAiWorkspaceUseCase;

    @Inject
    private DeleteAiWorkspaceUseCase deleteAiWorkspaceUseCase;

    @Inject
    private DeployAiWorkspaceUseCase deployAiWorkspaceUseCase;

    @Context
    private SecurityContext securityContext;

    @Context
    private UriInfo uriInfo;

    /**
     * The sub-resource locators use this so that JAX-RS creates and injects each sub-resource,
     * rather than the code building a bare instance with new.
     */
    @Context
    private ResourceContext resourceContext;

    @POST
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_WORKSPACE, acls = RolePermissionAction.CREATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(@Valid @NotNull CreateAiWorkspaceRequest request) {
        // The whole validated request DTO goes to the use case unchanged, together with the acting
        // user.
        final var output = createAiWorkspaceUseCase.execute(
            new CreateAiWorkspaceUseCase.Input(GraviteeContext.getExecutionContext(), RequestUser.of(securityContext), request)
        );
        final var dto = AiWorkspaceResponse.from(output.created());
        // Response.created sets status 201 and a Location header. ResourceLocations.child builds
        // that location from the request URI info and the new workspace id, and the same DTO is
        // also sent as the body.
        return Response.created(ResourceLocations.child(uriInfo, dto.id())).entity(dto).build();
    }

    @POST
    @Path("_verify")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_WORKSPACE, acls = RolePermissionAction.CREATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public VerifyAiWorkspaceNameResponse verifyName(@Valid @NotNull VerifyAiWorkspaceNameRequest request) {
        // Checking a name requires the same create permission as creation itself, and the input
        // carries only the name, not the acting user.
        final var output = verifyAiWorkspaceNameUseCase.execute(
            new VerifyAiWorkspaceNameUseCase.Input(GraviteeContext.getExecutionContext(), request.name())
        );
        return VerifyAiWorkspaceNameResponse.from(output.verification());
    }

    /**
     * page and perPage default to 1 and 10. Validation rejects a page below 1 and a perPage below
     * 1 or above MAX_PER_PAGE before the use case is reached.
     */
    @GET
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_WORKSPACE, acls = RolePermissionAction.READ))
    @Produces(MediaType.APPLICATION_JSON)
    public AiWorkspacePage<AiWorkspaceDetailResponse> list(
        @QueryParam("page") @DefaultValue("1") @Min(value = 1, message = "Pagination page param must be >= 1") int page,
        @QueryParam("perPage") @DefaultValue("10")
        @Min(value = 1, message = "Pagination perPage param must be >= 1") @Max(MAX_PER_PAGE) int perPage,
        @QueryParam("q") String q,
        @QueryParam("sortBy") String sortBy
    ) {
        // Whenever AiWorkspaceListSort.parse returns an empty Optional, the criteria get a null
        // sort; q is passed on unchanged, null included.
        final var criteria = new AiWorkspaceListCriteria(q, AiWorkspaceListSort.parse(sortBy).orElse(null));
        // The page query param is 1-based, the use case expects a 0-based page index.
        final var output = listAiWorkspacesUseCase.execute(new ListAiWorkspacesUseCase.Input(
            GraviteeContext.getExecutionContext(),
            RequestUser.of(securityContext),
            page - 1,
            perPage,
            criteria
        ));
        // For page=3 and perPage=10, the use case receives index 2, but the page built here echoes
        // the 1-based 3 back with the total from getTotalElements, so clients see the numbering
        // they sent.
        final var aiWorkspaces = output.aiWorkspaces();
        return AiWorkspacePage.of(
            aiWorkspaces.getContent().stream().map(AiWorkspaceDetailResponse::from).toList(),
            page,
            perPage,
            aiWorkspaces.getTotalElements()
        );
    }

    @GET
    @Path("{apiProductId}")
    @Permissions(@Permission(value = RolePermission.AI_WORKSPACE_DEFINITION, acls = RolePermissionAction.READ))
    @Produces(MediaType.APPLICATION_JSON)
    public AiWorkspaceDetailResponse get(@PathParam("apiProductId") String apiProductId) {
        // Reads one workspace by id using only the execution context; no request user is passed,
        // unlike most other handlers here.
        final var output = getAiWorkspaceUseCase.execute(
            new GetAiWorkspaceUseCase.Input(GraviteeContext.getExecutionContext(), apiProductId)
        );
        return AiWorkspaceDetailResponse.from(output.aiWorkspace());
    }

    @GET
    @Path("{apiProductId}/permissions")
    @Permissions(@Permission(value = RolePermission.AI_WORKSPACE_DEFINITION, acls = RolePermissionAction.READ))
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> getPermissions(@PathParam("apiProductId") String apiProductId) {
        // The permission map is computed for the acting user on this workspace and returned to the
        // client unchanged as JSON.
        final var output = getAiWorkspacePermissionsUseCase.execute(
            new GetAiWorkspacePermissionsUseCase.Input(
                GraviteeContext.getExecutionContext(),
                RequestUser.of(securityContext),
                apiProductId
            )
        );
        return output.permissions();
    }

    @PUT
    @Path("{apiProductId}")
    @Permissions(@Permission(value = RolePermission.AI_WORKSPACE_DEFINITION, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public AiWorkspaceDetailResponse update(
        @PathParam("apiProductId") String apiProductId,
        @Valid @NotNull UpdateAiWorkspaceRequest request
    ) {
        // The request fields are unpacked one by one rather than passing the DTO itself, so only
        // name, description, version and tags reach the use case.
        final var output = updateAiWorkspaceUseCase.execute(
            new UpdateAiWorkspaceUseCase.Input(
                GraviteeContext.getExecutionContext(),
                RequestUser.of(securityContext),
                apiProductId,
                request.name(),
                request.description(),
                request.version(),
                request.tags()
            )
        );
        return AiWorkspaceDetailResponse.from(output.aiWorkspace());
    }

    @DELETE
    @Path("{apiProductId}")
    @Permissions(@Permission(value = RolePermission.AI_WORKSPACE_DEFINITION, acls = RolePermissionAction.DELETE))
    public Response delete(@PathParam("apiProductId") String apiProductId) {
        // The use case output is not read. Success is signalled by a 204 with no body, and this is
        // the only handler here that needs the DELETE action.
        deleteAiWorkspaceUseCase.execute(
            new DeleteAiWorkspaceUseCase.Input(
                GraviteeContext.getExecutionContext(),
                RequestUser.of(securityContext),
                apiProductId
            )
        );
        return Response.noContent().build();
    }

    @POST
    @Path("{apiProductId}/_deploy")
    @Permissions(@Permission(value = RolePermission.AI_WORKSPACE_DEFINITION, acls = RolePermissionAction.UPDATE))
    @Produces(MediaType.APPLICATION_JSON)
    public WorkspaceAnalyticsResponse deploy(@PathParam("apiProductId") String apiProductId) {
        // Deploying is a POST on the _deploy action path, and the response is the analytics view
        // from the output, not the workspace detail.
        final var output = deployAiWorkspaceUseCase.execute(
            new DeployAiWorkspaceUseCase.Input(GraviteeContext.getExecutionContext(), RequestUser.of(securityContext), apiProductId)
        );
        return WorkspaceAnalyticsResponse.from(output.analytics());
    }

    /**
     * Locators have no HTTP method and no permission annotation of their own; the models and
     * router resources declare permissions on each of their methods.
     */
    @Path("{apiProductId}/budgets")
    public AiWorkspaceBudgetsResource budgets() {
        // getResource creates and injects a new instance for this request; that instance reads
        // apiProductId from the path already matched here.
        return resourceContext.getResource(AiWorkspaceBudgetsResource.class);
    }

    @Path("{apiProductId}/users")
    public AiWorkspaceMembersResource users() {
        return resourceContext.getResource(AiWorkspaceMembersResource.class);
    }

    @Path("{apiProductId}/spend")
    public AiWorkspaceSpendResource spend() {
        return resourceContext.getResource(AiWorkspaceSpendResource.class);
    }

    @Path("{apiProductId}/models")
    public AiWorkspaceModelsResource models() {
        return resourceContext.getResource(AiWorkspaceModelsResource.class);
    }

    @Path("{apiProductId}/router")
    public AiWorkspaceRouterResource router() {
        return resourceContext.getResource(AiWorkspaceRouterResource.class);
    }

    @Path("{apiProductId}/analytics")
    public AiWorkspaceAnalyticsResource analytics() {
        return resourceContext.getResource(AiWorkspaceAnalyticsResource.class);
    }

    @Path("{apiProductId}/connection-settings")
    public AiWorkspaceConnectionSettingsResource connectionSettings() {
        return resourceContext.getResource(AiWorkspaceConnectionSettingsResource.class);
    }

    @Path("{apiProductId}/entrypoints")
    public AiWorkspaceEntrypointsResource entrypoints() {
        return resourceContext.getResource(AiWorkspaceEntrypointsResource.class);
    }

    @Path("{apiProductId}/audits")
    public AiWorkspaceAuditsResource audits() {
        return resourceContext.getResource(AiWorkspaceAuditsResource.class);
    }
}
