/*
 * Request payload for an MCP tool: source id, entity id, parent id, tool definition, its
 * extensions and string metadata.
 */
package com.mineza.gamma.module.aim.catalog.rest.request;

import com.mineza.gamma.module.aim.catalog.def.McpToolDefinition;
import com.mineza.gamma.module.aim.catalog.def.McpToolExtensions;

import java.util.Map;
import java.util.UUID;

public record McpToolRequest(UUID sourceId, String entityId, UUID parentId, McpToolDefinition definition, McpToolExtensions extensions, Map<String, String> metadata) {}
