/*
 * JAX-RS endpoints under /users/sync that start a user sync and report the latest one. POST
 * resolves the caller, hands it to the start use case and answers 202 with the job it returns. GET
 * asks the status use case about the current organization and answers with that job or a not-found
 * error body. Both handlers run inside AuthzCalls.execute and sit behind the environment
 * authz-entities permission: CREATE to start a sync, READ to look at one.
 */
package com.mineza.gamma.authorization.rest.resource;

import com.mineza.gamma.authorization.core.am.use_case.GetAmUserSyncStatusUseCase;
import com.mineza.gamma.authorization.core.am.use_case.StartAmUserSyncUseCase;
import com.mineza.gamma.authorization.rest.exception.AuthzCalls;
import com.mineza.gamma.authorization.rest.exception.ErrorBody;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.common.GraviteeContext;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.util.Objects;

/** Copies the identity server's users and groups into principal entities, in the background. */
@Path("/users/sync")
@Tag(name = "AM user sync")
@Produces(MediaType.APPLICATION_JSON)
public class AuthzAmUserSyncResource {

    private final StartAmUserSyncUseCase startUseCase;
    private final GetAmUserSyncStatusUseCase statusUseCase;

    /**
     * Injected by JAX-RS for each request; start reads the caller from it.
     */
    @Context
    private SecurityContext securityContext;

    @Inject
    public AuthzAmUserSyncResource(final StartAmUserSyncUseCase startUseCase, final GetAmUserSyncStatusUseCase statusUseCase) {
        // Construction fails at once if either use case is missing, rather than on the first
        // request.
        this.startUseCase = Objects.requireNonNull(startUseCase, "startUseCase must not be null");
        this.statusUseCase = Objects.requireNonNull(statusUseCase, "statusUseCase must not be null");
    }

    @POST
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AUTHZ_ENTITIES, acls = RolePermissionAction.CREATE))
    @Operation(operationId = "startAmUserSync", summary = "Start a user sync from the identity server (409 while one runs)")
    public Response start() {
        return AuthzCalls.execute(() -> {
            // The caller comes from the security context, whereas status scopes its lookup by the
            // organization in GraviteeContext.
            var job = startUseCase.execute(new StartAmUserSyncUseCase.Input(AuthzCallerResolver.resolve(securityContext))).job();
            // 202 Accepted, with the job exactly as the use case returned it.
            return Response.status(Response.Status.ACCEPTED).entity(job).build();
        });
    }

    @GET
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AUTHZ_ENTITIES, acls = RolePermissionAction.READ))
    @Operation(operationId = "getAmUserSyncStatus", summary = "The organization's latest user sync")
    public Response status() {
        // An empty result becomes 404 with the NoUserSync error code, not an empty 200, so clients
        // can tell that no sync has run yet from one that has.
        return AuthzCalls.execute(() ->
            statusUseCase
                .execute(new GetAmUserSyncStatusUseCase.Input(GraviteeContext.getCurrentOrganization()))
                .job()
                .map(job -> Response.ok(job).build())
                .orElseGet(() -> Response.status(Response.Status.NOT_FOUND).entity(new ErrorBody("NoUserSync", "No user sync has run yet")).build())
        );
    }
}
