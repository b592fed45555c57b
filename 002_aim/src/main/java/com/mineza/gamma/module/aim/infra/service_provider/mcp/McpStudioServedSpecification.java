/*
 * Converts between the enriched studio model and the specification object stored in a studio
 * endpoint's configuration. The writers build insertion-ordered maps that leave out null values.
 * httpTool and workflowTool extend the map mcpTool produces, so every tool carries the same base
 * keys. read parses the configuration of each endpoint of a studio type and collects its tools,
 * prompts and resources, tagging each with its endpoint group's name. It reads slug, alias, method
 * and path, keys the writers emit, so those key names must stay in step on both sides.
 */
package com.mineza.gamma.module.aim.infra.service_provider.mcp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.mcp.model.McpDeployedStudioItems;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioEnrichedSpec;

import io.gravitee.definition.model.v4.Api;
import io.gravitee.definition.model.v4.endpointgroup.Endpoint;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import io.gravitee.gamma.definition.entityid.EntityId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * The {@code specification} a studio endpoint serves ({@code tools[]}, {@code prompts[]}, {@code resources[]}), written
 * from the enriched studio spec and read back from a deployed definition.
 */
public final class McpStudioServedSpecification {

    /**
     * Matched exactly; endpoints of any other type are ignored by read.
     */
    private static final Set<String> STUDIO_ENDPOINT_TYPES = Set.of("tools-mcp", "tools-http", "tools-arazzo");

    private McpStudioServedSpecification() {}

    /** The items every studio endpoint of the definition serves, tagged with its endpoint group's name. */
    public static McpDeployedStudioItems read(Api definition, ObjectMapper objectMapper) throws JsonProcessingException {
        List<McpDeployedStudioItems.Tool> tools = new ArrayList<>();
        List<McpDeployedStudioItems.Item> prompts = new ArrayList<>();
        List<McpDeployedStudioItems.Item> resources = new ArrayList<>();
        // Null groups or null endpoint lists are treated as empty.
        for (EndpointGroup group : definition.getEndpointGroups() == null ? List.<EndpointGroup>of() : definition.getEndpointGroups()) {
            for (Endpoint endpoint : group.getEndpoints() == null ? List.<Endpoint>of() : group.getEndpoints()) {
                if (!STUDIO_ENDPOINT_TYPES.contains(endpoint.getType()) || endpoint.getConfiguration() == null) {
                    continue;
                }
                // The configuration is a JSON string; text that does not parse propagates
                // JsonProcessingException. A missing specification gives a missing node, and the
                // loops below then add nothing.
                JsonNode specification = objectMapper.readTree(endpoint.getConfiguration()).path("specification");
                for (JsonNode tool : specification.path("tools")) {
                    // id and name are read with asText and so are never null, while slug, alias,
                    // method and path go through text and are null when absent.
                    tools.add(
                        new McpDeployedStudioItems.Tool(
                            tool.path("id").asText(),
                            text(tool, "slug"),
                            tool.path("name").asText(),
                            text(tool, "alias"),
                            group.getName(),
                            text(tool, "method"),
                            text(tool, "path")
                        )
                    );
                }
                // Prompts and resources carry only id, name and group name.
                specification.path("prompts").forEach(p -> prompts.add(new McpDeployedStudioItems.Item(p.path("id").asText(), p.path("name").asText(), group.getName())));
                specification.path("resources").forEach(r -> resources.add(new McpDeployedStudioItems.Item(r.path("id").asText(), r.path("name").asText(), group.getName())));
            }
        }
        return new McpDeployedStudioItems(tools, prompts, resources);
    }

    /** A tool served by an upstream MCP server, under its alias when it has one. */
    public static Map<String, Object> mcpTool(McpStudioEnrichedSpec.EnrichedTool tool) {
        Map<String, Object> served = new LinkedHashMap<>();
        // tool.id() is required, since toString is called on it.
        put(served, "id", tool.id().toString());
        put(served, "name", tool.name());
        put(served, "alias", tool.alias());
        put(served, "entityId", tool.entityId());
        // The slug is written only when entityId is present and valid for EntityId; otherwise the
        // key is left out.
        put(served, "slug", tool.entityId() != null && EntityId.isValid(tool.entityId()) ? EntityId.parse(tool.entityId()).slug() : null);
        put(served, "description", tool.description());
        put(served, "inputSchema", tool.inputSchema());
        return served;
    }

    /** A tool served by an HTTP API operation: the MCP tool and the request it maps to. */
    public static Map<String, Object> httpTool(McpStudioEnrichedSpec.EnrichedTool tool) {
        // Starts from the base tool keys; without an HTTP mapping the result equals mcpTool's.
        Map<String, Object> served = mcpTool(tool);
        McpStudioEnrichedSpec.HttpToolMapping http = tool.http();
        if (http != null) {
            put(served, "method", http.method());
            put(served, "path", http.path());
            put(served, "contentType", http.contentType());
            put(served, "pathParams", http.pathParams());
            put(served, "queryParams", http.queryParams());
            put(served, "headers", http.headers());
            put(served, "outputSchema", http.outputSchema());
        }
        return served;
    }

    /** A tool served by a workflow of the Arazzo engine. */
    public static Map<String, Object> workflowTool(McpStudioEnrichedSpec.EnrichedTool tool, String workflowId) {
        Map<String, Object> served = mcpTool(tool);
        // workflowId comes from the caller, and workflowToolId is left out when the tool has none.
        put(served, "workflowId", workflowId);
        put(served, "workflowToolId", tool.workflowToolId() == null ? null : tool.workflowToolId().toString());
        return served;
    }

    public static Map<String, Object> prompt(McpStudioEnrichedSpec.EnrichedPrompt prompt) {
        return item(prompt.id(), prompt.name(), prompt.description());
    }

    public static Map<String, Object> resource(McpStudioEnrichedSpec.EnrichedResource resource) {
        return item(resource.id(), resource.name(), resource.description());
    }

    /**
     * id is required; description is left out when null.
     */
    private static Map<String, Object> item(UUID id, String name, @Nullable String description) {
        Map<String, Object> served = new LinkedHashMap<>();
        put(served, "id", id.toString());
        put(served, "name", name);
        put(served, "description", description);
        return served;
    }

    /**
     * A null value leaves the key out entirely rather than writing JSON null.
     */
    private static void put(Map<String, Object> map, String key, @Nullable Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    private static @Nullable String text(JsonNode node, String field) {
        // get returns null for an absent field, unlike path, so absent and JSON null both yield
        // null.
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }
}
