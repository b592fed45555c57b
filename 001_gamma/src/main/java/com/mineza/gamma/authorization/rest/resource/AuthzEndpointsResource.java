/*
 * Exposes create, list and delete operations for the AuthZEN endpoints of one PDP. Each method
 * turns the HTTP request into a use-case input and maps the use-case output to response DTOs. The
 * class declares no path of its own; it is reached through the endpoints() sub-resource locator in
 * AuthzPdpsResource, and the pdpId path parameter comes from that parent template. Each method
 * first resolves the caller from the injected SecurityContext, all inside the lambda given to
 * AuthzCalls.execute. Exceptions from caller resolution or from the use cases therefore pass
 * through that wrapper. The three use cases are fixed at construction, while the SecurityContext
 * arrives by field injection.
 */
package com.mineza.gamma.authorization.rest.resource;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.endpoint.use_case.CreateAuthzEndpointUseCase;
import com.mineza.gamma.authorization.core.endpoint.use_case.DeleteAuthzEndpointUseCase;
import com.mineza.gamma.authorization.core.endpoint.use_case.ListAuthzEndpointsUseCase;
import com.mineza.gamma.authorization.rest.dto.AuthzEndpointRequest;
import com.mineza.gamma.authorization.rest.dto.AuthzEndpointResponse;
import com.mineza.gamma.authorization.rest.exception.AuthzCalls;
import com.mineza.gamma.authorization.rest.exception.ErrorBody;
import com.mineza.gamma.authorization.rest.resource.mapper.endpoint.AuthzEndpointDtoMapper;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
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
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.util.List;
import java.util.Objects;

/**
 * Wires the AuthZEN endpoints of a PDP to their use cases. Nested under {@link AuthzPdpsResource}, so the path
 * carries the PDP id.
 */
@Tag(name = "PDPs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AuthzEndpointsResource {

    /**
     * The use cases receive the resolved caller plus the ids from the path. The constructor checks
     * each one with requireNonNull, so a missing binding fails when the resource is built rather
     * than on the first request.
     */
    private final CreateAuthzEndpointUseCase createUseCase;
    private final ListAuthzEndpointsUseCase listUseCase;
    private final DeleteAuthzEndpointUseCase deleteUseCase;

    /**
     * JAX-RS fills this field when the instance is obtained through ResourceContext.getResource;
     * AuthzCallerResolver reads the user principal's name from it.
     */
    @Context
    private SecurityContext securityContext;

    @Inject
    public AuthzEndpointsResource(
        final CreateAuthzEndpointUseCase createUseCase,
        final ListAuthzEndpointsUseCase listUseCase,
        final DeleteAuthzEndpointUseCase deleteUseCase
    ) {
        this.createUseCase = Objects.requireNonNull(createUseCase, "createUseCase must not be null");
        this.listUseCase = Objects.requireNonNull(listUseCase, "listUseCase must not be null");
        this.deleteUseCase = Objects.requireNonNull(deleteUseCase, "deleteUseCase must not be null");
    }

    /**
     * POST on the collection path creates one endpoint under the PDP named in the URL and answers
     * 201 with the mapped endpoint as the body; no Location header is set.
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
        operationId = "createPdpEndpoint",
        summary = "Add an AuthZEN endpoint to a PDP",
        description = "The endpoint is the path a gateway exposes for AuthZEN evaluation requests. One endpoint may exist per targetPdpId and tag pair."
    )
    @ApiResponses(
        {
            @ApiResponse(
                responseCode = "201",
                description = "The endpoint was created",
                content = @Content(schema = @Schema(implementation = AuthzEndpointResponse.class))
            ),
            @ApiResponse(
                responseCode = "400",
                description = "The request body is not valid",
                content = @Content(schema = @Schema(ref = "#/components/schemas/BadRequestError"))
            ),
            @ApiResponse(
                responseCode = "404",
                description = "No PDP has that pdpId",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))
            ),
            @ApiResponse(
                responseCode = "409",
                description = "An endpoint already exists for that targetPdpId and tag pair",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))
            ),
        }
    )
    public Response create(@PathParam("pdpId") final String pdpId, @NotNull @Valid final AuthzEndpointRequest request) {
        return AuthzCalls.execute(() -> {
            // The caller is resolved inside the wrapped lambda, so a failure while reading the
            // organization, environment or principal also goes through AuthzCalls.execute.
            AuthzCallerContext caller = AuthzCallerResolver.resolve(securityContext);
            // Only the request's path and name go into the input, and the PDP id comes from the
            // URL. The output's single endpoint is the only thing mapped to the DTO.
            AuthzEndpointResponse dto = AuthzEndpointDtoMapper.toDto(
                createUseCase.execute(
                    new CreateAuthzEndpointUseCase.Input(caller, pdpId, request.path(), request.name())
                ).endpoint()
            );
            return Response.status(Response.Status.CREATED).entity(dto).build();
        });
    }

    /**
     * GET on the collection path returns the PDP's endpoints as a JSON array, in the order the use
     * case lists them; a PDP with no endpoints yields an empty array.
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
    @Operation(operationId = "listPdpEndpoints", summary = "List a PDP's AuthZEN endpoints")
    @ApiResponses(
        {
            @ApiResponse(
                responseCode = "200",
                description = "Every endpoint on the PDP",
                content = @Content(array = @ArraySchema(schema = @Schema(implementation = AuthzEndpointResponse.class)))
            ),
            @ApiResponse(
                responseCode = "404",
                description = "No PDP has that pdpId",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))
            ),
        }
    )
    public List<AuthzEndpointResponse> list(@PathParam("pdpId") final String pdpId) {
        return AuthzCalls.execute(() -> {
            AuthzCallerContext caller = AuthzCallerResolver.resolve(securityContext);
            // Each domain endpoint is mapped one-to-one with AuthzEndpointDtoMapper.toDto, so the
            // response has exactly as many items as the use case output.
            return listUseCase
                .execute(new ListAuthzEndpointsUseCase.Input(caller, pdpId))
                .endpoints()
                .stream()
                .map(AuthzEndpointDtoMapper::toDto)
                .toList();
        });
    }

    /**
     * DELETE on /{endpointId} under the PDP; the PDP id and the endpoint id both come from the
     * path, and the request has no body.
     */
    @DELETE
    @Path("/{endpointId}")
    @Permissions(
        {
            @Permission(
                value = RolePermission.ENVIRONMENT_AUTHORIZATION,
                acls = { RolePermissionAction.DELETE }
            ),
        }
    )
    @Operation(operationId = "deletePdpEndpoint", summary = "Remove an AuthZEN endpoint from a PDP")
    @ApiResponses(
        {
            @ApiResponse(responseCode = "204", description = "The endpoint was removed"),
            @ApiResponse(
                responseCode = "404",
                description = "No PDP or endpoint has that id",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))
            ),
        }
    )
    public Response delete(@PathParam("pdpId") final String pdpId, @PathParam("endpointId") final String endpointId) {
        return AuthzCalls.execute(() -> {
            AuthzCallerContext caller = AuthzCallerResolver.resolve(securityContext);
            // The use case's return value is ignored, so the response is 204 whenever execute
            // returns without throwing. A 404 can only come from an exception raised inside this
            // lambda.
            deleteUseCase.execute(new DeleteAuthzEndpointUseCase.Input(caller, pdpId, endpointId));
            return Response.noContent().build();
        });
    }
}
