package com.mineza.gamma.module.aim.core.mcp_server.model;

import com.mineza.gamma.module.aim.core.mcp_prompt.model.McpPromptDefinition;
import com.mineza.gamma.module.aim.core.mcp_resource.model.McpResourceDefinition;
import com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolDefinition;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * What a probe of an upstream yielded: the server's definition and the discovered tools, prompts
 * and resources. A list may be null when that type was not discovered.
 */
public record DiscoveredServer(
    McpServerDefinition definition,
    @Nullable List<McpToolDefinition> tools,
    @Nullable List<McpPromptDefinition> prompts,
    @Nullable List<McpResourceDefinition> resources
) {}
