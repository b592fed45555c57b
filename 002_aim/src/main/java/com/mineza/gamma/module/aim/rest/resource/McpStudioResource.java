/*
 * Manages MCP studios over JAX-RS: creating one, replacing its specification, switching FGA on or
 * off and listing unavailable items for an API id. Write handlers take the execution context from
 * GraviteeContext and the user name from getPrincipal, run one use case and map its detail with
 * McpProxyDtoMapper. Handlers keyed by apiId first call PathApiPermission.require for that id and
 * only then run their use case.
 */
package com.mineza.gamma.module.aim.rest.resource;

import static io.gravitee.rest.api.model.permissions.RolePermission.API_DEFINITION;
import static io.gravitee.rest.api.model.permissions.RolePermission.ENVIRONMENT_API;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpStudioDeployedSpecificationDomainService;
import com.mineza.gamma.module.aim.core.mcp.use_case.CreateMcpStudioUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.GetMcpStudioUnavailableItemsUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.UpdateMcpStudioFgaUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.UpdateMcpStudioSpecificationUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.mcp.CreateMcpStudioRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.mcp.UpdateMcpStudioSpecificationRequest;
import com.mineza.gamma.module.aim.rest.resource.mapper.mcp.McpProxyDtoMapper;

import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.PermissionService;
import io.gravitee.rest.api.service.common.GraviteeContext;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.net.URI;
import java.security.Principal;
import java.util.List;

public class McpStudioResource {

    /**
     * The use cases and permissionService are field-injected and must be set by the container
     * before any handler runs.
     */
    @Inject
    private CreateMcpStudioUseCase createMcpStudioUseCase;

    @Inject
    private UpdateMcpStudioFgaUseCase updateMcpStudioFgaUseCase;

    @Inject
    private UpdateMcpStudioSpecificationUseCase updateMcpStudioSpecificationUseCase;

    @Inject
    private GetMcpStudioUnavailableItemsUseCase getMcpStudioUnavailableItemsUseCase;

    @Inject
    private PermissionService permissionService;

    /**
     * Read only through getPrincipal.
     */
    @Context
    private SecurityContext securityContext;

    @Context
    private UriInfo uriInfo;

    @POST
    @Permissions({ @Permission(value = ENVIRONMENT_API, acls = { RolePermissionAction.CREATE }) })
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(@Valid @NotNull CreateMcpStudioRequest request) {
        // Only ENVIRONMENT_API CREATE is required here, because no apiId exists yet for a per-API
        // check.
        var executionContext = GraviteeContext.getExecutionContext();
        String userId = getPrincipal().getName();

        var output = createMcpStudioUseCase.execute(new CreateMcpStudioUseCase.Input(executionContext, userId, request));

        var dto = McpProxyDtoMapper.toDetailDto(output.detail());
        // The Location header is built from the new id through URI.create as a relative URI. An id
        // with characters that are illegal in a URI would make URI.create throw
        // IllegalArgumentException.
        return Response.created(URI.create(dto.id())).entity(dto).build();
    }

    public record UpdateFgaRequest(@NotNull Boolean enabled) {
        @NotNull
        public Boolean enabled() {
            return enabled;
        }
    }

    @PUT
    @Path("/{apiId}/specification")
    @Permissions({ @Permission(value = API_DEFINITION, acls = { RolePermissionAction.UPDATE }) })
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateSpecification(
        @PathParam("apiId") String apiId,
        @Valid @NotNull UpdateMcpStudioSpecificationRequest request
    ) {
        // Applies UPDATE on API_DEFINITION to the apiId from the path. It runs first, so any
        // exception it throws stops the handler before the user lookup and the use case.
        PathApiPermission.require(permissionService, apiId, RolePermissionAction.UPDATE, API_DEFINITION);

        var executionContext = GraviteeContext.getExecutionContext();
        String userId = getPrincipal().getName();

        var output = updateMcpStudioSpecificationUseCase.execute(
            new UpdateMcpStudioSpecificationUseCase.Input(executionContext, userId, apiId, request)
        );

        var dto = McpProxyDtoMapper.toDetailDto(output.detail());
        return Response.ok(dto).build();
    }

    /**
     * Wraps the list so the JSON reply is an object with an items field rather than a bare array.
     */
    public record UnavailableItemsResponse(List<McpStudioDeployedSpecificationDomainService.UnlinkedItem> items) {}

    @GET
    @Path("/{apiId}/unavailable-items")
    @Permissions({ @Permission(value = API_DEFINITION, acls = { RolePermissionAction.READ }) })
    @Produces(MediaType.APPLICATION_JSON)
    public UnavailableItemsResponse unavailableItems(@PathParam("apiId") String apiId) {
        // Read-only check with READ on API_DEFINITION. No user id is fetched, since the use case
        // gets only the environment and the apiId.
        PathApiPermission.require(permissionService, apiId, RolePermissionAction.READ, API_DEFINITION);

        var output = getMcpStudioUnavailableItemsUseCase.execute(
            new GetMcpStudioUnavailableItemsUseCase.Input(GraviteeContext.getCurrentEnvironment(), apiId)
        );
        return new UnavailableItemsResponse(output.items());
    }

    @PUT
    @Path("/{apiId}/fga")
    @Permissions({ @Permission(value = API_DEFINITION, acls = { RolePermissionAction.UPDATE }) })
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateFga(@PathParam("apiId") String apiId, @Valid @NotNull UpdateFgaRequest request) {
        // Same order as updateSpecification: the per-API UPDATE check first, then the user lookup
        // and the use case.
        PathApiPermission.require(permissionService, apiId, RolePermissionAction.UPDATE, API_DEFINITION);

        var executionContext = GraviteeContext.getExecutionContext();
        String userId = getPrincipal().getName();

        // The flag passed on has already been checked as non-null by validation.
        var output = updateMcpStudioFgaUseCase.execute(
            new UpdateMcpStudioFgaUseCase.Input(executionContext, userId, apiId, request.enabled())
        );

        var dto = McpProxyDtoMapper.toDetailDto(output.detail());
        return Response.ok(dto).build();
    }

    private Principal getPrincipal() {
        // Throws WebApplicationException with status UNAUTHORIZED when no principal is present, so
        // write handlers never pass a null user id to a use case.
        var userPrincipal = securityContext.getUserPrincipal();
        if (userPrincipal == null) {
            throw new WebApplicationException("User principal not found", Response.Status.UNAUTHORIZED);
        }
        return userPrincipal;
    }
}
