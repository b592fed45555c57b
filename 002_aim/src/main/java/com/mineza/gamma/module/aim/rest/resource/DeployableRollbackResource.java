/*
 * Rolls back a deployable, whose id comes from the apiId path parameter, to the state recorded by
 * a given event, and requires UPDATE on the API definition. The use case receives the event id
 * from the validated body, the execution context and an audited user read from the security
 * context. Only the general part of its output is mapped to the response.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.core.deployable.model.AuditedUser;
import com.mineza.gamma.module.aim.core.deployable.use_case.RollbackDeployableUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.DeployableGeneralResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.RollbackDeployableRequest;

import io.gravitee.rest.api.idp.api.authentication.UserDetails;
import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.common.GraviteeContext;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.security.Principal;

import org.springframework.security.core.Authentication;

public class DeployableRollbackResource {

    @Inject
    private RollbackDeployableUseCase rollbackDeployableUseCase;

    @Context
    private SecurityContext securityContext;

    @POST
    @Permissions({ @Permission(value = RolePermission.API_DEFINITION, acls = { RolePermissionAction.UPDATE }) })
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public DeployableGeneralResponse rollback(@PathParam("apiId") String id, @Valid @NotNull RollbackDeployableRequest request) {
        // A null body is rejected by @NotNull validation before this call, so request.eventId()
        // never runs on null.
        var output = rollbackDeployableUseCase.execute(
            new RollbackDeployableUseCase.Input(id, request.eventId(), GraviteeContext.getExecutionContext(), auditedUser())
        );
        return DeployableGeneralResponse.from(output.general());
    }

    private AuditedUser auditedUser() {
        Principal principal = securityContext.getUserPrincipal();
        // No principal means an unauthenticated request, answered with 401 instead of an audit
        // entry without a user.
        if (principal == null) {
            throw new WebApplicationException("User principal not found", Response.Status.UNAUTHORIZED);
        }
        // When the principal is a Spring Security Authentication wrapping a UserDetails, the
        // identity provider source and source id are added to the audit record.
        if (principal instanceof Authentication auth && auth.getPrincipal() instanceof UserDetails details) {
            return new AuditedUser(principal.getName(), details.getSource(), details.getSourceId());
        }
        // Any other principal is audited by name only, with null source and source id.
        return new AuditedUser(principal.getName(), null, null);
    }
}
