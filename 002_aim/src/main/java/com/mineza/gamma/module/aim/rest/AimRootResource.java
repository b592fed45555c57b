/*
 * Routes request paths to separate resource classes. Each @Path method has no HTTP method
 * annotation, so JAX-RS treats it as a sub-resource locator and lets the returned object handle
 * the rest of the request. Every locator asks the injected ResourceContext for its class instead
 * of constructing it, so the runtime prepares each returned object for the current request.
 */
package com.mineza.gamma.module.aim.rest;

import com.mineza.gamma.module.aim.catalog.rest.CatalogResource;
import com.mineza.gamma.module.aim.rest.resource.A2aProxyResource;
import com.mineza.gamma.module.aim.rest.resource.ApplicationResource;
import com.mineza.gamma.module.aim.rest.resource.AuthProfilesResource;
import com.mineza.gamma.module.aim.rest.resource.DeployableResource;
import com.mineza.gamma.module.aim.rest.resource.LlmProxyResource;
import com.mineza.gamma.module.aim.rest.resource.McpProxyResource;
import com.mineza.gamma.module.aim.rest.resource.McpStudioResource;
import com.mineza.gamma.module.aim.rest.resource.WorkflowToolsResource;
import com.mineza.gamma.module.aim.rest.resource.identity.IdentityResource;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.springframework.stereotype.Component;

@Component
public class AimRootResource {

    @Context
    private ResourceContext resourceContext;

    /**
     * For a request to /catalog/items, this locator matches /catalog, then /items is resolved
     * against CatalogResource's own methods.
     */
    @Path("/catalog")
    public CatalogResource catalog() {
        // getResource returns an instance whose @Context injection points are resolved, which a
        // plain new would leave unset.
        return resourceContext.getResource(CatalogResource.class);
    }

    @Path("/llm-proxies")
    public LlmProxyResource llm() {
        return resourceContext.getResource(LlmProxyResource.class);
    }

    @Path("/mcp-proxies")
    public McpProxyResource mcp() {
        return resourceContext.getResource(McpProxyResource.class);
    }

    @Path("/a2a-proxies")
    public A2aProxyResource a2a() {
        return resourceContext.getResource(A2aProxyResource.class);
    }

    @Path("/mcp-studios")
    public McpStudioResource mcpStudio() {
        return resourceContext.getResource(McpStudioResource.class);
    }

    @Path("/applications")
    public ApplicationResource applications() {
        return resourceContext.getResource(ApplicationResource.class);
    }

    @Path("/identity")
    public IdentityResource identity() {
        return resourceContext.getResource(IdentityResource.class);
    }

    @Path("/deployable")
    public DeployableResource deployable() {
        return resourceContext.getResource(DeployableResource.class);
    }

    @Path("/auth-profiles")
    public AuthProfilesResource authProfiles() {
        return resourceContext.getResource(AuthProfilesResource.class);
    }

    @Path("/workflow-tools")
    public WorkflowToolsResource workflowTools() {
        return resourceContext.getResource(WorkflowToolsResource.class);
    }
}
