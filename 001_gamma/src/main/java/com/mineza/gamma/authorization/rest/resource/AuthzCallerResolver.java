package com.mineza.gamma.authorization.rest.resource;

import com.mineza.gamma.authorization.api.AuthzCallerContext;

import io.gravitee.rest.api.service.common.GraviteeContext;

import jakarta.ws.rs.core.SecurityContext;

/**
 * Builds the {@link AuthzCallerContext} for a request: the current organization and environment, and the name of the
 * request's user principal.
 */
public final class AuthzCallerResolver {

    private AuthzCallerResolver() {}

    /**
     * Organization and environment come from GraviteeContext for the current request. Only the
     * user name comes from the SecurityContext.
     */
    public static AuthzCallerContext resolve(SecurityContext securityContext) {
        return AuthzCallerContext.ofUser(
            GraviteeContext.getCurrentOrganization(),
            GraviteeContext.getCurrentEnvironment(),
            securityContext.getUserPrincipal().getName()
        );
    }
}
