/*
 * Reads the caller of a REST request from the JAX-RS security context. The principal's name
 * becomes the user id, and membership in the organization admin role decides between the admin and
 * member user variants. The public helpers also accept a null context, which counts as having no
 * principal and not being an admin.
 */
package com.mineza.gamma.module.aim.rest;

import com.mineza.gamma.module.aim.core.identity.model.User;
import io.gravitee.rest.api.model.permissions.RoleScope;
import io.gravitee.rest.api.model.permissions.SystemRole;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import java.security.Principal;

/** The caller of the current request, read from its security context. */
public final class RequestUser {

    /**
     * The role name is the organization scope and the admin system role, joined by a colon from
     * their enum names.
     */
    private static final String ORGANIZATION_ADMIN = RoleScope.ORGANIZATION.name() + ":" + SystemRole.ADMIN.name();

    private RequestUser() {}

    /** Organization admins are {@link User.Admin}, everyone else {@link User.Member}; no principal is a 401. */
    public static User of(SecurityContext securityContext) {
        String name = principalName(securityContext);
        if (name == null) {
            // Because this is a WebApplicationException carrying a status, the JAX-RS runtime
            // answers 401 directly.
            throw new WebApplicationException("User principal not found", Response.Status.UNAUTHORIZED);
        }
        return isAdmin(securityContext) ? new User.Admin(name) : new User.Member(name);
    }

    public static boolean isAdmin(SecurityContext securityContext) {
        // A null context is never an admin.
        return securityContext != null && securityContext.isUserInRole(ORGANIZATION_ADMIN);
    }

    /** The principal's name, or null when the request has none. */
    public static String principalName(SecurityContext securityContext) {
        Principal principal = securityContext == null ? null : securityContext.getUserPrincipal();
        return principal == null ? null : principal.getName();
    }
}
