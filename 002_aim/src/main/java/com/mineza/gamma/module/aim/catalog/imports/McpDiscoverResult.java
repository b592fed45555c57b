package com.mineza.gamma.module.aim.catalog.imports;

import com.mineza.gamma.module.aim.catalog.def.McpPromptDefinition;
import com.mineza.gamma.module.aim.catalog.def.McpResourceDefinition;
import com.mineza.gamma.module.aim.catalog.def.McpToolDefinition;
import com.mineza.gamma.module.aim.catalog.def.ServerInfo;

import java.util.List;
import java.util.Map;

/** What discovery found on an MCP server: its handshake answer and the tools, prompts and resources it lists. */
public record McpDiscoverResult(
    ServerInfo serverInfo,
    String protocolVersion,
    Map<String, Object> capabilities,
    String instructions,
    List<McpToolDefinition> tools,
    List<McpPromptDefinition> prompts,
    List<McpResourceDefinition> resources
) {}
