/*
 * Serves the SCIM connection endpoints over JAX-RS, and every handler follows one path: it builds
 * a use-case Input from the request and the caller, runs the matching use case inside
 * AuthzCalls.execute, and turns the Output into a response DTO through ScimConnectionDtoMapper.
 * The create, update, delete, refresh and test handlers get the caller from the injected
 * SecurityContext through AuthzCallerResolver. The read-only lookups take the environment from
 * GraviteeContext instead. Each endpoint is gated by one action on the connection permission, and
 * a second permission, on sync runs, decides whether sync outcomes stay in a connection response.
 */
package com.mineza.gamma.authorization.rest.resource.scim;

import static com.mineza.gamma.authorization.rest.exception.AuthzCalls.execute;
import static io.gravitee.rest.api.model.permissions.RolePermission.ENVIRONMENT_AUTHZ_SCIM_CONNECTION;
import static io.gravitee.rest.api.model.permissions.RolePermissionAction.CREATE;
import static io.gravitee.rest.api.model.permissions.RolePermissionAction.DELETE;
import static io.gravitee.rest.api.model.permissions.RolePermissionAction.READ;
import static io.gravitee.rest.api.model.permissions.RolePermissionAction.UPDATE;
import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.use_case.CreateScimConnectionUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.DeleteScimConnectionUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.DiscoverScimProviderUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.GetScimConnectionUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.GetScimSyncLimitsUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.ListScimConnectionsUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.ReadScimCapabilitiesUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.RefreshScimCapabilitiesUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.TestScimConnectionUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.UpdateScimConnectionUseCase;
import com.mineza.gamma.authorization.rest.dto.CreateScimConnectionRequest;
import com.mineza.gamma.authorization.rest.dto.ScimCapabilitiesRefreshResponse;
import com.mineza.gamma.authorization.rest.dto.ScimConnectionResponse;
import com.mineza.gamma.authorization.rest.dto.ScimConnectionTestRequest;
import com.mineza.gamma.authorization.rest.dto.ScimConnectionTestResponse;
import com.mineza.gamma.authorization.rest.dto.ScimDiscoveryRequest;
import com.mineza.gamma.authorization.rest.dto.ScimDiscoveryResponse;
import com.mineza.gamma.authorization.rest.dto.ScimSyncLimitsResponse;
import com.mineza.gamma.authorization.rest.dto.UpdateScimConnectionRequest;
import com.mineza.gamma.authorization.rest.exception.ErrorBody;
import com.mineza.gamma.authorization.rest.resource.AuthzCallerResolver;
import com.mineza.gamma.authorization.rest.resource.mapper.scim.ScimConnectionDtoMapper;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.PermissionService;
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
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Manages and inspects the SCIM connections of an environment.
 */
@Path("/scim/connections")
@Tag(name = "SCIM connections")
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
public class ScimConnectionsResource {

    /**
     * Each use-case field is called by exactly one handler below, so a change to one use case's
     * Input or Output touches only that handler and the mapper.
     */
    private final CreateScimConnectionUseCase createUseCase;
    private final GetScimConnectionUseCase getUseCase;
    private final ListScimConnectionsUseCase listUseCase;
    private final UpdateScimConnectionUseCase updateUseCase;
    private final DeleteScimConnectionUseCase deleteUseCase;
    private final TestScimConnectionUseCase testUseCase;
    private final DiscoverScimProviderUseCase discoverUseCase;
    private final RefreshScimCapabilitiesUseCase refreshCapabilitiesUseCase;
    private final ReadScimCapabilitiesUseCase readCapabilitiesUseCase;
    private final GetScimSyncLimitsUseCase limitsUseCase;
    private final PermissionService permissionService;

    /**
     * JAX-RS injects this field rather than the constructor. It is read only inside handler
     * methods, while a request is being served, and is handed to AuthzCallerResolver.resolve.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * Every dependency goes through requireNonNull, so a missing binding fails when the resource
     * is built, with a NullPointerException naming the parameter, rather than on the first request
     * that needs it.
     */
    @Inject
    public ScimConnectionsResource(
        final CreateScimConnectionUseCase createUseCase,
        final GetScimConnectionUseCase getUseCase,
        final ListScimConnectionsUseCase listUseCase,
        final UpdateScimConnectionUseCase updateUseCase,
        final DeleteScimConnectionUseCase deleteUseCase,
        final TestScimConnectionUseCase testUseCase,
        final DiscoverScimProviderUseCase discoverUseCase,
        final RefreshScimCapabilitiesUseCase refreshCapabilitiesUseCase,
        final ReadScimCapabilitiesUseCase readCapabilitiesUseCase,
        final GetScimSyncLimitsUseCase limitsUseCase,
        final PermissionService permissionService
    ) {
        this.createUseCase = Objects.requireNonNull(createUseCase, "createUseCase must not be null");
        this.getUseCase = Objects.requireNonNull(getUseCase, "getUseCase must not be null");
        this.listUseCase = Objects.requireNonNull(listUseCase, "listUseCase must not be null");
        this.updateUseCase = Objects.requireNonNull(updateUseCase, "updateUseCase must not be null");
        this.deleteUseCase = Objects.requireNonNull(deleteUseCase, "deleteUseCase must not be null");
        this.testUseCase = Objects.requireNonNull(testUseCase, "testUseCase must not be null");
        this.discoverUseCase = Objects.requireNonNull(discoverUseCase, "discoverUseCase must not be null");
        this.refreshCapabilitiesUseCase = Objects.requireNonNull(refreshCapabilitiesUseCase, "refreshCapabilitiesUseCase must not be null");
        this.readCapabilitiesUseCase = Objects.requireNonNull(readCapabilitiesUseCase, "readCapabilitiesUseCase must not be null");
        this.limitsUseCase = Objects.requireNonNull(limitsUseCase, "limitsUseCase must not be null");
        this.permissionService = Objects.requireNonNull(permissionService, "permissionService must not be null");
    }

    /**
     * Requires the CREATE action. The new connection's environment comes from the resolved
     * caller's environmentId() and is passed to toCreateCommand with the body. GraviteeContext is
     * not consulted. The method returns a Response rather than the DTO so that it can set status
     * 201, where a plain return value would be sent as 200.
     */
    @POST
    @Permissions(@Permission(value = ENVIRONMENT_AUTHZ_SCIM_CONNECTION, acls = CREATE))
    @Operation(
        operationId = "createScimConnection",
        summary = "Create a SCIM connection",
        description = "The token is stored encrypted and no response returns it. " +
            "The slug must be free in the environment, because it namespaces the entities the sync imports."
    )
    @ApiResponses({
        @ApiResponse(
            responseCode = "201",
            description = "The connection was created",
            content = @Content(schema = @Schema(implementation = ScimConnectionResponse.class))
        ),
        @ApiResponse(
            responseCode = "400",
            description = "The request body is not valid",
            content = @Content(schema = @Schema(ref = "#/components/schemas/BadRequestError"))
        ),
        @ApiResponse(
            responseCode = "409",
            description = "That slug is already used in the environment, or entities of a deleted " +
                "directory still carry it",
            content = @Content(schema = @Schema(implementation = ErrorBody.class))
        )
    })
    public Response create(@NotNull @Valid final CreateScimConnectionRequest request) {
        return execute(() -> {
            final AuthzCallerContext caller = AuthzCallerResolver.resolve(securityContext);
            // The caller travels twice: inside the Input and, through its environment id, inside
            // the command built from the body.
            final CreateScimConnectionUseCase.Output output = createUseCase.execute(
                new CreateScimConnectionUseCase.Input(caller, ScimConnectionDtoMapper.toCreateCommand(request, caller.environmentId()))
            );
            // The DTO comes straight from the mapper with the Output's nextRunAt. This handler
            // does not go through toResponse, so canReadSyncRuns is not consulted for the created
            // connection.
            final ScimConnectionResponse dto = ScimConnectionDtoMapper.toDto(output.connection(), output.nextRunAt());
            return Response.status(Response.Status.CREATED).entity(dto).build();
        });
    }

    /**
     * Requires READ on connections. No caller is resolved here. The environment and the sync-run
     * permission are each read once for the whole list. For example, three connections and a
     * caller without sync READ give three responses, all stripped of sync outcomes, from a single
     * permission lookup.
     */
    @GET
    @Permissions(@Permission(value = ENVIRONMENT_AUTHZ_SCIM_CONNECTION, acls = READ))
    @Operation(operationId = "listScimConnections", summary = "List SCIM connections")
    @ApiResponses(
        @ApiResponse(
            responseCode = "200",
            description = "Every connection in the environment, without its token",
            content = @Content(array = @ArraySchema(schema = @Schema(implementation = ScimConnectionResponse.class)))
        )
    )
    public List<ScimConnectionResponse> list() {
        return execute(() -> {
            final String env = GraviteeContext.getCurrentEnvironment();
            final ListScimConnectionsUseCase.Output output = listUseCase.execute(new ListScimConnectionsUseCase.Input(env));
            final boolean syncRead = canReadSyncRuns();
            // Each connection's next run time is looked up in the Output's nextRunAt by connection
            // id and may come back null, which toResponse accepts. The list keeps the order in
            // which the use case returned the connections.
            return output.connections().stream()
                .map(connection -> toResponse(connection, output.nextRunAt().get(connection.id()), syncRead))
                .toList();
        });
    }

    /**
     * The literal "_limits" segment outranks the "/{id}" template under JAX-RS matching, so GET on
     * this path reaches this method and is never read as a connection id. Requires READ only.
     */
    @GET
    @Path("/_limits")
    @Permissions(@Permission(value = ENVIRONMENT_AUTHZ_SCIM_CONNECTION, acls = READ))
    @Operation(
        operationId = "getScimSyncLimits",
        summary = "Get the installation's limits on a SCIM connection"
    )
    @ApiResponses(
        @ApiResponse(
            responseCode = "200",
            description = "The highest syncLimit a connection may hold",
            content = @Content(schema = @Schema(implementation = ScimSyncLimitsResponse.class))
        )
    )
    public ScimSyncLimitsResponse limits() {
        return execute(() -> {
            final String env = GraviteeContext.getCurrentEnvironment();
            // Only maxSyncLimit is taken from the Output and wrapped in the response DTO.
            return new ScimSyncLimitsResponse(limitsUseCase.execute(new GetScimSyncLimitsUseCase.Input(env)).maxSyncLimit());
        });
    }

    /**
     * Requires READ. The environment from GraviteeContext and the path id form the Input.
     * Arguments run left to right, so canReadSyncRuns is asked only after the lookup returns; a
     * lookup that throws never reaches the permission check.
     */
    @GET
    @Path("/{id}")
    @Permissions(@Permission(value = ENVIRONMENT_AUTHZ_SCIM_CONNECTION, acls = READ))
    @Operation(operationId = "getScimConnection", summary = "Get one SCIM connection")
    @ApiResponses({
        @ApiResponse(
            responseCode = "200",
            description = "The connection, without its token",
            content = @Content(schema = @Schema(implementation = ScimConnectionResponse.class))
        ),
        @ApiResponse(
            responseCode = "404",
            description = "No connection has that id",
            content = @Content(schema = @Schema(implementation = ErrorBody.class))
        )
    })
    public ScimConnectionResponse findById(@PathParam("id") final String id) {
        return execute(() -> {
            final GetScimConnectionUseCase.Output output = getUseCase.execute(
                new GetScimConnectionUseCase.Input(GraviteeContext.getCurrentEnvironment(), id)
            );
            return toResponse(output.connection(), output.nextRunAt(), canReadSyncRuns());
        });
    }

    /**
     * Requires UPDATE. The path id and the resolved caller's environment id go into
     * toUpdateCommand with the body, so the id in the URL is the one that gets updated.
     */
    @PUT
    @Path("/{id}")
    @Permissions(@Permission(value = ENVIRONMENT_AUTHZ_SCIM_CONNECTION, acls = UPDATE))
    @Operation(
        operationId = "updateScimConnection",
        summary = "Update a SCIM connection",
        description = "Leave the token empty to keep the stored one. The slug is frozen at creation: " +
            "a body carrying one is ignored, and the stored slug is what comes back."
    )
    @ApiResponses({
        @ApiResponse(
            responseCode = "200",
            description = "The updated connection, without its token",
            content = @Content(schema = @Schema(implementation = ScimConnectionResponse.class))
        ),
        @ApiResponse(
            responseCode = "400",
            description = "The request body is not valid",
            content = @Content(schema = @Schema(ref = "#/components/schemas/BadRequestError"))
        ),
        @ApiResponse(
            responseCode = "404",
            description = "No connection has that id",
            content = @Content(schema = @Schema(implementation = ErrorBody.class))
        )
    })
    public ScimConnectionResponse update(
        @PathParam("id") final String id,
        @NotNull @Valid final UpdateScimConnectionRequest request
    ) {
        return execute(() -> {
            final AuthzCallerContext caller = AuthzCallerResolver.resolve(securityContext);
            // The sync-run permission is read before the update runs. The update does not use it;
            // only the shape of the returned response depends on it.
            final boolean syncRead = canReadSyncRuns();
            final UpdateScimConnectionUseCase.Output output = updateUseCase.execute(
                new UpdateScimConnectionUseCase.Input(caller, ScimConnectionDtoMapper.toUpdateCommand(request, id, caller.environmentId()))
            );
            // nextRunAt comes from the update's Output, so the response reflects the schedule
            // after the change.
            return toResponse(output.connection(), output.nextRunAt(), syncRead);
        });
    }

    /**
     * Requires DELETE. The resolved caller and the path id are the whole Input, with no separate
     * environment. Whenever the use case returns without throwing, the handler answers 204 with no
     * body.
     */
    @DELETE
    @Path("/{id}")
    @Permissions(@Permission(value = ENVIRONMENT_AUTHZ_SCIM_CONNECTION, acls = DELETE))
    @Operation(operationId = "deleteScimConnection", summary = "Delete a SCIM connection")
    @ApiResponses(
        @ApiResponse(responseCode = "204", description = "The connection was deleted or had already gone")
    )
    public Response delete(@PathParam("id") final String id) {
        return execute(() -> {
            // The use case's result is not read; only its completion matters here.
            deleteUseCase.execute(new DeleteScimConnectionUseCase.Input(AuthzCallerResolver.resolve(securityContext), id));
            return Response.noContent().build();
        });
    }

    /**
     * Requires UPDATE, like the test and refresh endpoints. Only the body's baseUrl reaches the
     * use case. No caller, environment or stored connection is involved, so this can run before
     * any connection exists.
     */
    @POST
    @Path("/_discover")
    @Permissions(@Permission(value = ENVIRONMENT_AUTHZ_SCIM_CONNECTION, acls = UPDATE))
    @Operation(
        operationId = "discoverScimProvider",
        summary = "Discover a SCIM provider"
    )
    @ApiResponses({
        @ApiResponse(
            responseCode = "200",
            description = "What public ServiceProviderConfig discovery found",
            content = @Content(schema = @Schema(implementation = ScimDiscoveryResponse.class))
        ),
        @ApiResponse(
            responseCode = "400",
            description = "The request body is not valid",
            content = @Content(schema = @Schema(ref = "#/components/schemas/BadRequestError"))
        )
    })
    public ScimDiscoveryResponse discover(@NotNull @Valid final ScimDiscoveryRequest request) {
        // The Output goes whole to toDiscoveryDto, the same mapping that refreshCapabilities
        // applies to the read it stores.
        return execute(() -> ScimConnectionDtoMapper.toDiscoveryDto(
            discoverUseCase.execute(new DiscoverScimProviderUseCase.Input(request.baseUrl()))
        ));
    }

    /**
     * Requires UPDATE. Unlike discover, this one works from a stored connection: the resolved
     * caller and the path id select it, so its stored credential is used rather than anything in a
     * request body.
     */
    @POST
    @Path("/{id}/_discover")
    @Permissions(@Permission(value = ENVIRONMENT_AUTHZ_SCIM_CONNECTION, acls = UPDATE))
    @Operation(
        operationId = "refreshScimCapabilities",
        summary = "Read what a SCIM directory supports now",
        description = "Reads the directory's ServiceProviderConfig with the connection's credential, " +
            "whatever the age of the stored copy, and stores it on the connection. A read that fails " +
            "keeps the stored copy."
    )
    @ApiResponses({
        @ApiResponse(
            responseCode = "200",
            description = "The directory was asked. A failure is reported in the body",
            content = @Content(schema = @Schema(implementation = ScimCapabilitiesRefreshResponse.class))
        ),
        @ApiResponse(
            responseCode = "404",
            description = "No connection has that id",
            content = @Content(schema = @Schema(implementation = ErrorBody.class))
        ),
        @ApiResponse(
            responseCode = "409",
            description = "The connection was edited while its directory was read, so nothing was stored",
            content = @Content(schema = @Schema(implementation = ErrorBody.class))
        )
    })
    public ScimCapabilitiesRefreshResponse refreshCapabilities(@PathParam("id") final String id) {
        return execute(() -> {
            final RefreshScimCapabilitiesUseCase.Output output = refreshCapabilitiesUseCase.execute(
                new RefreshScimCapabilitiesUseCase.Input(AuthzCallerResolver.resolve(securityContext), id)
            );
            // The response always carries both the Output's failure and its read, mapped through
            // the same toDiscoveryDto that discover uses. A client must check the failure field,
            // because a failed read still comes back inside this 200 response.
            return new ScimCapabilitiesRefreshResponse(output.failure(), ScimConnectionDtoMapper.toDiscoveryDto(output.read()));
        });
    }

    /**
     * A GET that still requires UPDATE, matching refreshCapabilities. The environment comes from
     * GraviteeContext rather than a resolved caller, and only the Output's result() is mapped into
     * the response.
     */
    @GET
    @Path("/{id}/_capabilities")
    @Permissions(@Permission(value = ENVIRONMENT_AUTHZ_SCIM_CONNECTION, acls = UPDATE))
    @Operation(
        operationId = "readScimCapabilities",
        summary = "Read everything a SCIM directory says it supports",
        description = "Reads the directory's ServiceProviderConfig with the connection's credential and returns " +
            "all of it. Nothing is stored on the connection."
    )
    @ApiResponses({
        @ApiResponse(
            responseCode = "200",
            description = "The directory was asked. A failure is reported in the body",
            content = @Content(schema = @Schema(implementation = ScimDiscoveryResponse.class))
        ),
        @ApiResponse(
            responseCode = "404",
            description = "No connection has that id",
            content = @Content(schema = @Schema(implementation = ErrorBody.class))
        )
    })
    public ScimDiscoveryResponse readCapabilities(@PathParam("id") final String id) {
        // The same discovery mapping as discover and refreshCapabilities, so all three return the
        // same DTO shape for what a directory reports.
        return execute(() -> ScimConnectionDtoMapper.toDiscoveryDto(
            readCapabilitiesUseCase.execute(
                new ReadScimCapabilitiesUseCase.Input(GraviteeContext.getCurrentEnvironment(), id)
            ).result()
        ));
    }

    /**
     * Maps a connection to its response, dropping the sync outcomes when the caller cannot read sync runs.
     * {@code nextRunAt} is kept either way.
     */
    private static ScimConnectionResponse toResponse(
        final ScimConnection connection, @Nullable final Instant nextRunAt, final boolean syncRead
    ) {
        // The full DTO is built first, and stripping is applied to it afterwards, so the mapper
        // itself never needs to know about permissions.
        final ScimConnectionResponse response = ScimConnectionDtoMapper.toDto(connection, nextRunAt);
        // For example, a caller holding connection READ but not sync READ gets back the same
        // connection with its sync outcomes removed. Its nextRunAt is still present.
        return syncRead ? response : response.withoutSyncOutcomes();
    }

    /**
     * Checks READ on the sync-run permission, which is separate from the connection permission,
     * for the current environment in the current execution context. It returns a boolean rather
     * than throwing, so lacking it only narrows responses and never rejects a request.
     */
    private boolean canReadSyncRuns() {
        // The environment passed as the permission target is the current GraviteeContext
        // environment, even in handlers that resolve a caller from the SecurityContext.
        return permissionService.hasPermission(
            GraviteeContext.getExecutionContext(),
            RolePermission.ENVIRONMENT_AUTHZ_SCIM_SYNC,
            GraviteeContext.getCurrentEnvironment(),
            RolePermissionAction.READ
        );
    }

    /**
     * Requires UPDATE. Every probe setting from the body, the resolved caller and the optional
     * connectionId are copied into the Input. The operation description covers when the stored
     * token is used and when capabilities are stored.
     */
    @POST
    @Path("/_test")
    @Permissions(@Permission(value = ENVIRONMENT_AUTHZ_SCIM_CONNECTION, acls = UPDATE))
    @Operation(
        operationId = "testScimConnection",
        summary = "Test a SCIM connection",
        description = "Probes the directory and reports whether it answers, whether the token is accepted, how " +
            "many resources it holds and what it supports. Pass connectionId without a token to probe with the " +
            "stored token, which also stores what the directory supports on that connection."
    )
    @ApiResponses({
        @ApiResponse(
            responseCode = "200",
            description = "What the probe found",
            content = @Content(schema = @Schema(implementation = ScimConnectionTestResponse.class))
        ),
        @ApiResponse(
            responseCode = "400",
            description = "The request body is not valid",
            content = @Content(schema = @Schema(ref = "#/components/schemas/BadRequestError"))
        ),
        @ApiResponse(
            responseCode = "404",
            description = "No connection has that connectionId",
            content = @Content(schema = @Schema(implementation = ErrorBody.class))
        )
    })
    public ScimConnectionTestResponse test(@NotNull @Valid final ScimConnectionTestRequest request) {
        // The Input is built by position, so a new field on the request must be added here at the
        // matching argument position of TestScimConnectionUseCase.Input. The token goes through
        // blankToAbsent before it reaches the use case; the other fields go across unchanged.
        return execute(() -> ScimConnectionDtoMapper.toTestDto(
            testUseCase.execute(new TestScimConnectionUseCase.Input(
                AuthzCallerResolver.resolve(securityContext),
                request.baseUrl(),
                request.authType(),
                request.authPrincipal(),
                request.authValuePrefix(),
                request.tokenEndpoint(),
                request.tokenScope(),
                    ScimConnectionDtoMapper.blankToAbsent(request.token()),
                request.connectionId(),
                request.syncLimit(),
                request.scope()
            ))
        ));
    }
}
