package com.mineza.gamma.module.aim.core.mcp_prompt.model;

import org.jspecify.annotations.Nullable;

/**
 * One named argument of an MCP prompt; {@code required} tells whether the
 * caller must provide it.
 */
public record PromptArgument(@Nullable String name, @Nullable String description, @Nullable Boolean required) {}
