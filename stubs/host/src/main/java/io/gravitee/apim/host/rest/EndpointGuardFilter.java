// Stand-in for the host's endpoint guards: refuses @GraviteeLicenseFeature endpoints without the licence, checks @Permissions.
package io.gravitee.apim.host.rest;

import io.gravitee.node.api.license.License;
import io.gravitee.node.api.license.LicenseManager;
import io.gravitee.rest.api.model.permissions.RoleScope;
import io.gravitee.rest.api.rest.annotation.GraviteeLicenseFeature;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.PermissionService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.common.GraviteeContext;
import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

@Priority(Priorities.AUTHORIZATION)
public class EndpointGuardFilter implements ContainerRequestFilter {

    @Context
    private ResourceInfo resourceInfo;

    @Inject
    private LicenseManager licenseManager;

    @Inject
    private PermissionService permissionService;

    @Override
    public void filter(ContainerRequestContext request) {
        Method method = resourceInfo.getResourceMethod();
        Class<?> type = resourceInfo.getResourceClass();
        if (method == null) {
            return;
        }
        GraviteeLicenseFeature feature = annotation(method, type, GraviteeLicenseFeature.class);
        if (feature != null) {
            License license = licenseManager.getPlatformLicense();
            if (license == null || license.isExpired() || !license.isFeatureEnabled(feature.value())) {
                abort(request, Response.Status.FORBIDDEN, "Feature '" + feature.value() + "' is not available with your license");
                return;
            }
        }
        Permissions permissions = annotation(method, type, Permissions.class);
        if (permissions != null) {
            ExecutionContext executionContext = GraviteeContext.getExecutionContext();
            MultivaluedMap<String, String> pathParameters = request.getUriInfo().getPathParameters();
            boolean granted = Arrays
                .stream(permissions.value())
                .anyMatch(permission ->
                    permissionService.hasPermission(executionContext, permission.value(), referenceId(permission, executionContext, pathParameters), permission.acls())
                );
            if (!granted) {
                abort(request, Response.Status.FORBIDDEN, "You do not have sufficient rights to access this resource");
            }
        }
    }

    private static String referenceId(Permission permission, ExecutionContext executionContext, MultivaluedMap<String, String> pathParameters) {
        RoleScope scope = permission.value().getScope();
        if (scope == RoleScope.ORGANIZATION) {
            return executionContext.getOrganizationId();
        }
        if (scope == RoleScope.ENVIRONMENT) {
            return executionContext.getEnvironmentId();
        }
        // Any scope other than organization or environment takes its reference from the first of
        // apiId, api or id found in the path. Failing those, it falls back to the environment id.
        // Application, group and other scoped checks are therefore not keyed by their own path
        // parameter, as they are in the host's permission filter.
        for (String name : new String[] { "apiId", "api", "id" }) {
            if (pathParameters.containsKey(name)) {
                return pathParameters.getFirst(name);
            }
        }
        return executionContext.getEnvironmentId();
    }

    private static <A extends java.lang.annotation.Annotation> A annotation(Method method, Class<?> type, Class<A> annotationType) {
        A onMethod = method.getAnnotation(annotationType);
        return onMethod != null ? onMethod : type == null ? null : type.getAnnotation(annotationType);
    }

    private static void abort(ContainerRequestContext request, Response.Status status, String message) {
        request.abortWith(
            Response.status(status).type(MediaType.APPLICATION_JSON).entity(Map.of("message", message, "http_status", status.getStatusCode())).build()
        );
    }
}
