/*
 * Routes each sub-path of the authorization API to its own resource class. Every method has a
 * @Path but no HTTP method annotation, so JAX-RS treats it as a sub-resource locator. The instance
 * it returns handles the rest of the request path. ResourceContext.getResource builds each
 * instance so that its constructor and @Context injections are filled in.
 */
package com.mineza.gamma.authorization.rest.resource;

import com.mineza.gamma.authorization.rest.resource.scim.ScimConnectionsResource;
import com.mineza.gamma.authorization.rest.resource.scim.ScimSyncRunsResource;
import com.mineza.gamma.authorization.rest.resource.scim.ScimSyncsResource;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

public class AuthzRootResource {

    /**
     * JAX-RS injects this field, and every locator below uses it.
     */
    @Context
    private ResourceContext resourceContext;

    @Path("/entities")
    public AuthzEntitiesResource entities() {
        return resourceContext.getResource(AuthzEntitiesResource.class);
    }

    @Path("/policies")
    public AuthzPoliciesResource policies() {
        return resourceContext.getResource(AuthzPoliciesResource.class);
    }

    @Path("/pdps")
    public AuthzPdpsResource pdps() {
        return resourceContext.getResource(AuthzPdpsResource.class);
    }

    @Path("/scim/connections")
    public ScimConnectionsResource scimConnections() {
        return resourceContext.getResource(ScimConnectionsResource.class);
    }

    /**
     * JAX-RS ranks a template with more literal characters above a shorter one. Requests under
     * /scim/syncs/runs therefore reach this locator rather than the /scim/syncs one, whatever the
     * method order.
     */
    @Path("/scim/syncs/runs")
    public ScimSyncRunsResource scimSyncRuns() {
        return resourceContext.getResource(ScimSyncRunsResource.class);
    }

    @Path("/scim/syncs")
    public ScimSyncsResource scimSyncs() {
        return resourceContext.getResource(ScimSyncsResource.class);
    }

    @Path("/schema")
    public AuthzSchemaResource schema() {
        return resourceContext.getResource(AuthzSchemaResource.class);
    }

    @Path("/schemas")
    public AuthzSchemasResource schemas() {
        return resourceContext.getResource(AuthzSchemasResource.class);
    }

    @Path("/evaluate")
    public AuthzEvaluateResource evaluate() {
        return resourceContext.getResource(AuthzEvaluateResource.class);
    }

    @Path("/users/sync")
    public AuthzAmUserSyncResource usersSync() {
        return resourceContext.getResource(AuthzAmUserSyncResource.class);
    }
}
