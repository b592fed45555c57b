/*
 * Request payload for an MCP server: source id, entity id, server definition, its extensions and
 * string metadata.
 */
package com.mineza.gamma.module.aim.catalog.rest.request;

import com.mineza.gamma.module.aim.catalog.def.McpServerDefinition;
import com.mineza.gamma.module.aim.catalog.def.McpServerExtensions;

import java.util.Map;
import java.util.UUID;

public record McpServerRequest(UUID sourceId, String entityId, McpServerDefinition definition, McpServerExtensions extensions, Map<String, String> metadata) {}
