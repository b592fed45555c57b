/*
 * Request payload for an MCP resource, carrying a parentId alongside the source id, entity id,
 * definition and string metadata.
 */
package com.mineza.gamma.module.aim.catalog.rest.request;

import com.mineza.gamma.module.aim.catalog.def.McpResourceDefinition;

import java.util.Map;
import java.util.UUID;

public record McpResourceRequest(UUID sourceId, String entityId, UUID parentId, McpResourceDefinition definition, Map<String, String> metadata) {}
