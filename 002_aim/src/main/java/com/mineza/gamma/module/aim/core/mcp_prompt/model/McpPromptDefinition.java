package com.mineza.gamma.module.aim.core.mcp_prompt.model;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The data the user configures for an MCP prompt: its name, description and arguments.
 */
public record McpPromptDefinition(@Nullable String name, @Nullable String description, @Nullable List<PromptArgument> arguments) {}
