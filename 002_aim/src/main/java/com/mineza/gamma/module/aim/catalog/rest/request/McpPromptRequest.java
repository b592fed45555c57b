/*
 * Request payload for an MCP prompt, carrying a parentId alongside the source id, entity id,
 * definition and metadata.
 */
package com.mineza.gamma.module.aim.catalog.rest.request;

import com.mineza.gamma.module.aim.catalog.def.McpPromptDefinition;

import java.util.Map;
import java.util.UUID;

public record McpPromptRequest(UUID sourceId, String entityId, UUID parentId, McpPromptDefinition definition, Map<String, String> metadata) {}
