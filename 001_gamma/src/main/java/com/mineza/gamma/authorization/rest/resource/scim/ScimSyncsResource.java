/*
 * Handles the write side of a single connection's SCIM runs (starting a sync, starting a purge and
 * cancelling) plus a read of that connection's latest run. The three writes resolve the caller
 * from the request's SecurityContext through AuthzCallerResolver. They pass it with the connection
 * id to their use case, map the returned run with toRunDto and answer 202 Accepted. The read
 * instead takes the environment from GraviteeContext and throws not-found when the use case
 * returns no run. Every handler body runs inside AuthzCalls.execute, and the only state held
 * between calls is the four injected use cases.
 */
package com.mineza.gamma.authorization.rest.resource.scim;

import com.mineza.gamma.authorization.core.scim.exception.ScimSyncRunNotFoundException;
import com.mineza.gamma.authorization.core.scim.use_case.CancelScimSyncUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.GetScimSyncRunUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.StartScimPurgeUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.StartScimSyncUseCase;
import com.mineza.gamma.authorization.rest.dto.ScimPurgeRequest;
import com.mineza.gamma.authorization.rest.dto.ScimSyncRunResponse;
import com.mineza.gamma.authorization.rest.dto.StartScimSyncRequest;
import com.mineza.gamma.authorization.rest.exception.AuthzCalls;
import com.mineza.gamma.authorization.rest.exception.ErrorBody;
import com.mineza.gamma.authorization.rest.resource.AuthzCallerResolver;
import com.mineza.gamma.authorization.rest.resource.mapper.scim.ScimConnectionDtoMapper;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.common.GraviteeContext;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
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

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Starting a sync or a purge, polling it, and asking it to stop. The run outlives the request, so
 * start and cancel answer the moment they have acted and the outcome follows on the run behind the
 * latest-run read.
 *
 * <ul>
 * <li>{@code POST /scim/syncs/{connectionId}} starts a sync against the connection's directory</li>
 * <li>{@code POST /scim/syncs/{connectionId}/_purge} starts deleting what the connection wrote</li>
 * <li>{@code DELETE /scim/syncs/{connectionId}} asks the run to stop at its next page</li>
 * <li>{@code GET /scim/syncs/{connectionId}} is the connection's latest run, 404 before its first</li>
 * </ul>
 */
@Path("/scim/syncs")
@Tag(name = "SCIM connections")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ScimSyncsResource {

    /**
     * Starts a sync run; its Input carries the resolved caller, the connection id and the full
     * flag.
     */
    private final StartScimSyncUseCase startSyncUseCase;
    /**
     * Starts a purge run; its Input carries the resolved caller, the connection id and the
     * requested scope.
     */
    private final StartScimPurgeUseCase startPurgeUseCase;
    /**
     * Reads a connection's latest run; its result holds an optional run.
     */
    private final GetScimSyncRunUseCase getSyncRunUseCase;
    /**
     * Flags the connection's run for cancellation and returns that run.
     */
    private final CancelScimSyncUseCase cancelSyncUseCase;

    /**
     * Filled in by JAX-RS for each request; only the three write handlers read it, to resolve who
     * acted, while the GET does not use it.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * The null checks make a missing use case fail when the resource is built, naming the one that
     * is absent.
     */
    @Inject
    public ScimSyncsResource(
        StartScimSyncUseCase startSyncUseCase,
        StartScimPurgeUseCase startPurgeUseCase,
        GetScimSyncRunUseCase getSyncRunUseCase,
        CancelScimSyncUseCase cancelSyncUseCase
    ) {
        this.startSyncUseCase = Objects.requireNonNull(startSyncUseCase, "startSyncUseCase must not be null");
        this.startPurgeUseCase = Objects.requireNonNull(startPurgeUseCase, "startPurgeUseCase must not be null");
        this.getSyncRunUseCase = Objects.requireNonNull(getSyncRunUseCase, "getSyncRunUseCase must not be null");
        this.cancelSyncUseCase = Objects.requireNonNull(cancelSyncUseCase, "cancelSyncUseCase must not be null");
    }

    /**
     * Cancel is guarded by UPDATE on ENVIRONMENT_AUTHZ_SCIM_SYNC, the same right as starting a
     * sync.
     */
    @DELETE
    @Path("/{connectionId}")
    @Permissions(
        @Permission(
            value = RolePermission.ENVIRONMENT_AUTHZ_SCIM_SYNC, acls = RolePermissionAction.UPDATE)
    )
    @Operation(
        operationId = "cancelScimSync",
        summary = "Cancel the SCIM sync in flight",
        description = "Asks the run to stop at its next page. It answers straight away with the run"
            + " still RUNNING and cancelRequested true; poll the GET on this path to see it reach"
            + " CANCELED."
    )
    @ApiResponses(
        {
            @ApiResponse(
                responseCode = "202",
                description = "The run that was asked to stop",
                content = @Content(schema = @Schema(implementation = ScimSyncRunResponse.class))),
            @ApiResponse(
                responseCode = "404",
                description = "No connection has that id",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))),
            @ApiResponse(
                responseCode = "409",
                description = "The connection has no run in flight",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))),
        }
    )
    public Response cancelSync(@PathParam("connectionId") final String connectionId) {
        // Resolving the caller, the use-case call and the DTO mapping all happen inside the
        // lambda, so an exception from any of them propagates into AuthzCalls.execute before a 202
        // is built.
        return AuthzCalls.execute(() -> {
                final var dto = ScimConnectionDtoMapper.toRunDto(
                cancelSyncUseCase
                    .execute(new CancelScimSyncUseCase.Input(
                        AuthzCallerResolver.resolve(securityContext),
                        connectionId))
                    .run());
            // The answer is 202 rather than 200 because the returned run is still in flight; its
            // final state is only seen through the GET on this path.
            return Response.status(Response.Status.ACCEPTED).entity(dto).build();
        });
    }

    /**
     * This shares its path with the cancel DELETE and the latest-run GET, so only the HTTP method
     * picks the handler.
     */
    @POST
    @Path("/{connectionId}")
    @Permissions(
        @Permission(
            value = RolePermission.ENVIRONMENT_AUTHZ_SCIM_SYNC, acls = RolePermissionAction.UPDATE)
    )
    @Operation(
        operationId = "startScimSync",
        summary = "Start a SCIM user sync",
        description = "Starts a run against the connection's directory and answers with it. The run"
            + " carries on after the response; poll the GET on this path to watch it.",
        requestBody = @RequestBody(
            description = "Optional. A missing body, or full left out of it, lets the connection's"
                + " own rule decide the mode. full: true forces a FULL run even when the connection"
                + " has a syncedUpTo mark.",
            required = false,
            content = @Content(schema = @Schema(implementation = StartScimSyncRequest.class))
        )
    )
    @ApiResponses(
        {
            @ApiResponse(
                responseCode = "202",
                description = "The run that was started",
                content = @Content(schema = @Schema(implementation = ScimSyncRunResponse.class))),
            @ApiResponse(
                responseCode = "400",
                description = "The connection's scope holds no users to sync",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))),
            @ApiResponse(
                responseCode = "404",
                description = "No connection has that id",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))),
            @ApiResponse(
                responseCode = "409",
                description = "The connection is disabled, or a run is already going",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))),
        }
    )
    public Response startSync(
        @PathParam("connectionId") final String connectionId,
        @Nullable final StartScimSyncRequest body
    ) {
        return AuthzCalls.execute(() -> {
                // The body is optional, so a POST with no body passes false. Only a body whose
                // full() is true passes true, which forces a FULL run.
                final var full = body != null && body.full();
                // The result's run() is mapped to the full run DTO that the 202 carries.
                final var dto = ScimConnectionDtoMapper.toRunDto(
                startSyncUseCase
                    .execute(new StartScimSyncUseCase.Input(
                        AuthzCallerResolver.resolve(securityContext),
                        connectionId,
                        full))
                    .run());
            // The answer goes back as soon as the run exists; its progress and outcome are read
            // later from the GET on this path.
            return Response.status(Response.Status.ACCEPTED).entity(dto).build();
        });
    }

    /**
     * Purge is checked against DELETE on ENVIRONMENT_AUTHZ_ENTITIES rather than against
     * ENVIRONMENT_AUTHZ_SCIM_SYNC like the other handlers here.
     */
    @POST
    @Path("/{connectionId}/_purge")
    @Permissions(
        @Permission(
            value = RolePermission.ENVIRONMENT_AUTHZ_ENTITIES, acls = RolePermissionAction.DELETE)
    )
    @Operation(
        operationId = "startScimPurge",
        summary = "Purge the principals a SCIM connection wrote",
        description = "Starts a run that deletes the connection's users, groups, or both, and answers"
            + " with it. The connection must be disabled. The run carries on after the response; poll"
            + " the GET on the connection's sync path to watch it."
    )
    @ApiResponses(
        {
            @ApiResponse(
                responseCode = "202",
                description = "The purge run that was started",
                content = @Content(schema = @Schema(implementation = ScimSyncRunResponse.class))),
            @ApiResponse(
                responseCode = "400",
                description = "The body names no scope",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))),
            @ApiResponse(
                responseCode = "404",
                description = "No connection has that id",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))),
            @ApiResponse(
                responseCode = "409",
                description = "The connection is enabled, or a run is already going",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))),
        }
    )
    public Response startPurge(
        @PathParam("connectionId") final String connectionId,
        @NotNull @Valid final ScimPurgeRequest body
    ) {
        // The body is declared NotNull and Valid, so it is used here without a null check, and
        // body.scope() goes to the use case as it is.
        return AuthzCalls.execute(() -> {
                final var dto = ScimConnectionDtoMapper.toRunDto(
                startPurgeUseCase
                    .execute(new StartScimPurgeUseCase.Input(
                        AuthzCallerResolver.resolve(securityContext),
                        connectionId,
                        body.scope()))
                    .run());
            // This follows the same 202 pattern as startSync: the purge keeps running after the
            // response and is watched through the latest-run GET.
            return Response.status(Response.Status.ACCEPTED).entity(dto).build();
        });
    }

    /**
     * As the only read here, it needs READ rather than UPDATE and uses the environment instead of
     * a resolved caller.
     */
    @GET
    @Path("/{connectionId}")
    @Permissions(
        @Permission(value = RolePermission.ENVIRONMENT_AUTHZ_SCIM_SYNC, acls = RolePermissionAction.READ)
    )
    @Operation(
        operationId = "getLatestScimSyncRun",
        summary = "Get the latest SCIM sync run"
    )
    @ApiResponses(
        {
            @ApiResponse(
                responseCode = "200",
                description = "The connection's latest run",
                content = @Content(schema = @Schema(implementation = ScimSyncRunResponse.class))
            ),
            @ApiResponse(
                responseCode = "404",
                description = "No connection has that id, or it has never synced",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))
            ),
        }
    )
    public ScimSyncRunResponse latestSyncRun(
        @PathParam("connectionId") final String connectionId
    ) {
        return AuthzCalls.execute(() -> {
                // The environment is read once, so the lookup and the exception name the same one.
                final var env = GraviteeContext.getCurrentEnvironment();
                // An empty result becomes a ScimSyncRunNotFoundException built from the
                // environment and the connection id, unlike the by-id read in
                // ScimSyncRunsResource, which uses byRunId with a run id.
                return getSyncRunUseCase
                .execute(new GetScimSyncRunUseCase.Input(env, connectionId))
                .run()
                .map(ScimConnectionDtoMapper::toRunDto)
                .orElseThrow(() -> new ScimSyncRunNotFoundException(env, connectionId));
        });
    }
}
