/*
 * Lists the applications visible to the caller as DTOs, passing an optional free-text query to the
 * use case. The caller becomes a User.Admin when the security context reports the organization
 * admin role and a User.Member otherwise. Either variant carries the principal's name, and a
 * request without a principal ends in 401.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.subscription.use_case.ListApplicationsUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.ApplicationResponse;
import com.mineza.gamma.module.aim.rest.resource.mapper.ApplicationDtoMapper;

import io.gravitee.rest.api.model.permissions.RoleScope;
import io.gravitee.rest.api.model.permissions.SystemRole;
import io.gravitee.rest.api.service.common.GraviteeContext;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.security.Principal;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Lists the applications available to the requesting user, optionally filtered by a query.
 */
public class ApplicationResource {

    /**
     * Built from the enum constant names, so the role checked is the literal string
     * "ORGANIZATION:ADMIN".
     */
    private static final String ORGANIZATION_ADMIN = RoleScope.ORGANIZATION.name() + ":" + SystemRole.ADMIN.name();

    @Inject
    private ListApplicationsUseCase listApplicationsUseCase;

    @Context
    private SecurityContext securityContext;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<ApplicationResponse> list(@QueryParam("query") @Nullable final String query) {
        ListApplicationsUseCase.Output output = listApplicationsUseCase.execute(
            new ListApplicationsUseCase.Input(GraviteeContext.getExecutionContext(), currentUser(), query)
        );
        // Each application is mapped to its DTO in the order the use case returns them.
        return output.applications().stream().map(ApplicationDtoMapper::toDto).toList();
    }

    private User currentUser() {
        // The role check only chooses the variant; both branches still read the principal, so an
        // unauthenticated request fails with 401 either way.
        return securityContext.isUserInRole(ORGANIZATION_ADMIN)
            ? new User.Admin(getPrincipal().getName())
            : new User.Member(getPrincipal().getName());
    }

    private Principal getPrincipal() {
        Principal userPrincipal = this.securityContext.getUserPrincipal();
        // A missing principal is turned into a 401 response instead of a NullPointerException in
        // the callers.
        if (userPrincipal == null) {
            throw new WebApplicationException("User principal not found", Response.Status.UNAUTHORIZED);
        }
        return userPrincipal;
    }
}
