package com.mineza.gamma.module.aim.catalog.def;

import java.util.List;

/**
 * An MCP (Model Context Protocol) prompt with its arguments.
 */
public record McpPromptDefinition(String name, String description, List<PromptArgument> arguments) {}
