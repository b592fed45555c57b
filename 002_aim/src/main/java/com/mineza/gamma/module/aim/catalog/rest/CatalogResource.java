/*
 * Acts as the root of the catalog endpoints. Each @Path method returns a sub-resource obtained
 * from ResourceContext, and JAX-RS then matches the rest of the path and the HTTP method on that
 * object. The class holds no state besides the injected context and declares no permissions
 * itself. Access rules sit on the sub-resources' methods, as in ItemsResource, the API tool
 * resources and ModelPriceListsResource.
 */
package com.mineza.gamma.module.aim.catalog.rest;

import com.mineza.gamma.module.aim.rest.resource.AgentsResource;
import com.mineza.gamma.module.aim.rest.resource.KnowledgeResource;
import com.mineza.gamma.module.aim.rest.resource.McpPromptsResource;
import com.mineza.gamma.module.aim.rest.resource.McpResourcesResource;
import com.mineza.gamma.module.aim.rest.resource.McpServersResource;
import com.mineza.gamma.module.aim.rest.resource.McpToolsResource;
import com.mineza.gamma.module.aim.rest.resource.ModelsResource;
import com.mineza.gamma.module.aim.rest.resource.SkillsResource;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.springframework.stereotype.Component;

// Thin sub-resource locator: one method per catalog sub-resource.
@Component
public class CatalogResource {

    @Context
    private ResourceContext resourceContext;

    /**
     * This path reaches SourcesResource, while /api-tools/sources is a separate route through
     * ApiToolsResource to ApiToolSourcesResource.
     */
    @Path("/sources")
    public SourcesResource sources() {
        return resourceContext.getResource(SourcesResource.class);
    }

    // Read-only list of the model price lists.
    @Path("/model-price-lists")
    public ModelPriceListsResource modelPriceLists() {
        return resourceContext.getResource(ModelPriceListsResource.class);
    }

    // Unified view over all catalog items.
    @Path("/items")
    public ItemsResource items() {
        return resourceContext.getResource(ItemsResource.class);
    }

    @Path("/models")
    public ModelsResource models() {
        return resourceContext.getResource(ModelsResource.class);
    }

    @Path("/mcp-servers")
    public McpServersResource mcpServers() {
        return resourceContext.getResource(McpServersResource.class);
    }

    @Path("/mcp-tools")
    public McpToolsResource mcpTools() {
        return resourceContext.getResource(McpToolsResource.class);
    }

    @Path("/mcp-prompts")
    public McpPromptsResource mcpPrompts() {
        return resourceContext.getResource(McpPromptsResource.class);
    }

    @Path("/mcp-resources")
    public McpResourcesResource mcpResources() {
        return resourceContext.getResource(McpResourcesResource.class);
    }

    @Path("/skills")
    public SkillsResource skills() {
        return resourceContext.getResource(SkillsResource.class);
    }

    @Path("/knowledge")
    public KnowledgeResource knowledge() {
        return resourceContext.getResource(KnowledgeResource.class);
    }

    @Path("/agents")
    public AgentsResource agents() {
        return resourceContext.getResource(AgentsResource.class);
    }

    // Routes the two non-CRUD API tool endpoints:
    //   GET  /catalog/api-tools/sources
    //   POST /catalog/api-tools/_generateCapabilities
    @Path("/api-tools")
    public ApiToolsResource apiTools() {
        // ApiToolsResource declares its own @Produces and @Consumes, since this locator class sets
        // no media types.
        return resourceContext.getResource(ApiToolsResource.class);
    }
}
