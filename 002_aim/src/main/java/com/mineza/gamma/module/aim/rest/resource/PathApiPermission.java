package com.mineza.gamma.module.aim.rest.resource;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.service.PermissionService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.common.GraviteeContext;
import io.gravitee.rest.api.service.exceptions.ForbiddenAccessException;

import java.util.Arrays;

/**
 * Path-scoped API authority: checks a caller's permission on one <em>specific</em> API rather
 * than across the environment.
 */
public final class PathApiPermission {

    /**
     * Static-only.
     */
    private PathApiPermission() {}

    /**
     * Fails with {@link ForbiddenAccessException} unless the calling context holds any of the given
     * {@code permissions} on {@code apiId} for the given {@code action}.
     */
    public static void require(
        final PermissionService permissionService,
        final String apiId,
        final RolePermissionAction action,
        final RolePermission... permissions
    ) {
        // The context is taken from the current request's GraviteeContext, not passed in by the
        // caller.
        final ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        // Stops at the first granted permission. With no permissions given, nothing is ever
        // granted and the call always fails.
        final boolean granted = Arrays.stream(permissions).anyMatch(p ->
            permissionService.hasPermission(executionContext, p, apiId, action)
        );
        if (!granted) {
            throw new ForbiddenAccessException();
        }
    }
}
