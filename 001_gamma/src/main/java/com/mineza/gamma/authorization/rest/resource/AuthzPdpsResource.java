/*
 * Serves /pdps: it creates, lists, reads and deletes the policy decision points of the current
 * environment, and lists the sharding tag keys the caller may use. It also hands
 * /pdps/{pdpId}/endpoints to AuthzEndpointsResource. Each handler builds a use-case input, runs
 * inside AuthzCalls.execute and maps the results through AuthzPdpDtoMapper. Create, delete and the
 * tag listing identify the caller through AuthzCallerResolver, while list and read take only the
 * environment id from GraviteeContext. An absent result from read, or a false deleted flag from
 * delete, is turned into AuthzPdpNotFoundException in this class.
 */
package com.mineza.gamma.authorization.rest.resource;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.pdp.exception.AuthzPdpNotFoundException;
import com.mineza.gamma.authorization.core.pdp.model.CreateAuthzPdpCommand;
import com.mineza.gamma.authorization.core.pdp.use_case.CreateAuthzPdpUseCase;
import com.mineza.gamma.authorization.core.pdp.use_case.DeleteAuthzPdpUseCase;
import com.mineza.gamma.authorization.core.pdp.use_case.GetAuthzPdpUseCase;
import com.mineza.gamma.authorization.core.pdp.use_case.ListAuthzPdpsUseCase;
import com.mineza.gamma.authorization.core.pdp.use_case.ListShardingTagsUseCase;
import com.mineza.gamma.authorization.rest.dto.AuthzPdpRequest;
import com.mineza.gamma.authorization.rest.dto.AuthzPdpResponse;
import com.mineza.gamma.authorization.rest.exception.AuthzCalls;
import com.mineza.gamma.authorization.rest.exception.ErrorBody;
import com.mineza.gamma.authorization.rest.resource.mapper.pdp.AuthzPdpDtoMapper;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.common.GraviteeContext;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.util.List;
import java.util.Objects;

/**
 * Wires AuthZEN policy decision point management to its use cases: creating, listing, reading and deleting the PDPs
 * of the current environment, and listing the sharding tags the caller may use.
 */
@Path("/pdps")
@Tag(name = "PDPs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AuthzPdpsResource {

    /**
     * All five use cases are required; requireNonNull makes construction fail at once if one is
     * not bound.
     */
    private final CreateAuthzPdpUseCase createUseCase;
    private final GetAuthzPdpUseCase getUseCase;
    private final ListAuthzPdpsUseCase listUseCase;
    private final DeleteAuthzPdpUseCase deleteUseCase;
    private final ListShardingTagsUseCase listShardingTagsUseCase;

    /**
     * Injected by JAX-RS; create, delete and shardingTags resolve the caller from its user
     * principal.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * Used only by the endpoints() locator to obtain a container-managed AuthzEndpointsResource.
     */
    @Context
    private ResourceContext resourceContext;

    @Inject
    public AuthzPdpsResource(
        final CreateAuthzPdpUseCase createUseCase,
        final GetAuthzPdpUseCase getUseCase,
        final ListAuthzPdpsUseCase listUseCase,
        final DeleteAuthzPdpUseCase deleteUseCase,
        final ListShardingTagsUseCase listShardingTagsUseCase
    ) {
        this.createUseCase = Objects.requireNonNull(createUseCase, "createUseCase must not be null");
        this.getUseCase = Objects.requireNonNull(getUseCase, "getUseCase must not be null");
        this.listUseCase = Objects.requireNonNull(listUseCase, "listUseCase must not be null");
        this.deleteUseCase = Objects.requireNonNull(deleteUseCase, "deleteUseCase must not be null");
        this.listShardingTagsUseCase = Objects.requireNonNull(listShardingTagsUseCase, "listShardingTagsUseCase must not be null");
    }

    /**
     * Sub-resource for the AuthZEN endpoints a PDP exposes. Nested under the PDP because an endpoint is addressed
     * relative to one.
     */
    @Path("/{pdpId}/endpoints")
    public AuthzEndpointsResource endpoints() {
        // getResource returns an instance whose @Context fields are injected, which the
        // sub-resource needs for its SecurityContext; an instance made with new would have that
        // field left null.
        return resourceContext.getResource(AuthzEndpointsResource.class);
    }

    /**
     * POST on /pdps creates a PDP and answers 201 with the mapped PDP. Nothing in this method
     * checks the targetPdpId and tag pair behind the documented 409.
     */
    @POST
    @Permissions(
        {
            @Permission(
                value = RolePermission.ENVIRONMENT_AUTHORIZATION,
                acls = { RolePermissionAction.CREATE }
            ),
        }
    )
    @Operation(
        operationId = "createPdp",
        summary = "Register a policy decision point",
        description = "The PDP is created PENDING and becomes PUBLISHED once a gateway picks it up. Its targetPdpId and tag pair must still be free in the environment."
    )
    @ApiResponses(
        {
            @ApiResponse(
                responseCode = "201",
                description = "The PDP was created",
                content = @Content(schema = @Schema(implementation = AuthzPdpResponse.class))
            ),
            @ApiResponse(
                responseCode = "400",
                description = "The request body is not valid",
                content = @Content(schema = @Schema(ref = "#/components/schemas/BadRequestError"))
            ),
            @ApiResponse(
                responseCode = "409",
                description = "That targetPdpId and tag pair is already bound to a PDP",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))
            ),
        }
    )
    public Response create(@NotNull @Valid final AuthzPdpRequest request) {
        return AuthzCalls.execute(() -> {
            // The caller is resolved once and used twice: as the use-case caller, and as the
            // source of the environment id stored in the command. The new PDP is therefore
            // recorded under the environment the request runs in, not one taken from the body.
            AuthzCallerContext caller = AuthzCallerResolver.resolve(securityContext);
            AuthzPdpResponse dto = AuthzPdpDtoMapper.toDto(
                createUseCase
                    .execute(
                        new CreateAuthzPdpUseCase.Input(
                            caller,
                            new CreateAuthzPdpCommand(
                                caller.environmentId(),
                                request.name(),
                                request.targetPdpId(),
                                request.tag()
                            )
                        )
                    )
                    .pdp()
            );
            return Response.status(Response.Status.CREATED).entity(dto).build();
        });
    }

    /**
     * Lists every PDP of the current environment. Only the environment id is passed to the use
     * case, so the result does not vary with the caller's identity once the READ permission has
     * passed.
     */
    @GET
    @Permissions(
        {
            @Permission(
                value = RolePermission.ENVIRONMENT_AUTHORIZATION,
                acls = { RolePermissionAction.READ }
            ),
        }
    )
    @Operation(operationId = "listPdps", summary = "List policy decision points")
    @ApiResponses(
        @ApiResponse(
            responseCode = "200",
            description = "Every PDP in the environment",
            content = @Content(array = @ArraySchema(schema = @Schema(implementation = AuthzPdpResponse.class)))
        )
    )
    public List<AuthzPdpResponse> list() {
        return AuthzCalls.execute(() -> {
            String env = GraviteeContext.getCurrentEnvironment();
            return listUseCase
                .execute(new ListAuthzPdpsUseCase.Input(env))
                .pdps()
                .stream()
                .map(AuthzPdpDtoMapper::toDto)
                .toList();
        });
    }

    /**
     * The literal /sharding-tags wins over the /{id} template under JAX-RS matching, which ranks
     * templates with more literal characters first. So GET /pdps/sharding-tags reaches this method
     * and never reaches findById with id "sharding-tags".
     */
    @GET
    @Path("/sharding-tags")
    @Permissions(
        {
            @Permission(
                value = RolePermission.ENVIRONMENT_AUTHORIZATION,
                acls = { RolePermissionAction.READ }
            ),
        }
    )
    @Operation(
        operationId = "listShardingTags",
        summary = "List the sharding tags the caller may use",
        description = "Keys of the organization sharding tags the caller is allowed to tag an API with, sorted. A tag restricted to a group the caller is not in is left out."
    )
    @ApiResponses(
        @ApiResponse(
            responseCode = "200",
            description = "The sharding tag keys",
            content = @Content(array = @ArraySchema(schema = @Schema(implementation = String.class)))
        )
    )
    public List<String> shardingTags() {
        return AuthzCalls.execute(() -> {
            AuthzCallerContext caller = AuthzCallerResolver.resolve(securityContext);
            // The tag keys are returned as the use case gives them; no filtering by the caller's
            // groups and no sorting happens in this method.
            return listShardingTagsUseCase.execute(new ListShardingTagsUseCase.Input(caller)).tags();
        });
    }

    /**
     * GET /pdps/{id} reads one PDP, looked up with the current environment id and the path id.
     */
    @GET
    @Path("/{id}")
    @Permissions(
        {
            @Permission(
                value = RolePermission.ENVIRONMENT_AUTHORIZATION,
                acls = { RolePermissionAction.READ }
            ),
        }
    )
    @Operation(operationId = "getPdp", summary = "Get one policy decision point")
    @ApiResponses(
        {
            @ApiResponse(
                responseCode = "200",
                description = "The PDP",
                content = @Content(schema = @Schema(implementation = AuthzPdpResponse.class))
            ),
            @ApiResponse(
                responseCode = "404",
                description = "No PDP has that id",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))
            ),
        }
    )
    public AuthzPdpResponse findById(@PathParam("id") final String id) {
        return AuthzCalls.execute(() -> {
            String env = GraviteeContext.getCurrentEnvironment();
            // An empty Optional becomes AuthzPdpNotFoundException carrying both the environment id
            // and the requested id, so the not-found case is raised here rather than by the use
            // case.
            return getUseCase
                .execute(new GetAuthzPdpUseCase.Input(env, id))
                .pdp()
                .map(AuthzPdpDtoMapper::toDto)
                .orElseThrow(() -> new AuthzPdpNotFoundException(env, id));
        });
    }

    /**
     * DELETE /pdps/{id} answers 204 only after the use case reports that something was deleted.
     */
    @DELETE
    @Path("/{id}")
    @Permissions(
        {
            @Permission(
                value = RolePermission.ENVIRONMENT_AUTHORIZATION,
                acls = { RolePermissionAction.DELETE }
            ),
        }
    )
    @Operation(operationId = "deletePdp", summary = "Delete a policy decision point")
    @ApiResponses(
        {
            @ApiResponse(responseCode = "204", description = "The PDP was deleted"),
            @ApiResponse(
                responseCode = "404",
                description = "No PDP has that id",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))
            ),
        }
    )
    public Response delete(@PathParam("id") final String id) {
        return AuthzCalls.execute(() -> {
            AuthzCallerContext caller = AuthzCallerResolver.resolve(securityContext);
            var output = deleteUseCase.execute(new DeleteAuthzPdpUseCase.Input(caller, id));
            // A false deleted flag becomes the same exception type findById throws for a missing
            // PDP, built from the caller's environment id and the path id.
            if (!output.deleted()) {
                throw new AuthzPdpNotFoundException(caller.environmentId(), id);
            }
            return Response.noContent().build();
        });
    }
}
