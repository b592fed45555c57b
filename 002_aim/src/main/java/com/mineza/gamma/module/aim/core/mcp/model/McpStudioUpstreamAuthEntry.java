/*
 * Pairs a catalog source with its upstream auth, which may be null.
 */
package com.mineza.gamma.module.aim.core.mcp.model;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

public record McpStudioUpstreamAuthEntry(UUID catalogSourceId, @Nullable McpUpstreamAuth upstreamAuth) {}
