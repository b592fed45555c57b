package com.mineza.gamma.module.aim.core.llm.model;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Payload for updating an LLM proxy endpoint group.
 * <ul>
 * <li>{@code name} — the display name</li>
 * <li>{@code sharedConfiguration} — optional shared configuration of the group</li>
 * </ul>
 */
public record UpdateLlmProxyEndpointGroupCommand(
    String name,
    @Nullable Map<String, Object> sharedConfiguration
) {}
