package com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace;

import jakarta.validation.constraints.NotNull;

import java.util.Map;

/**
 * Request to replace the workspace's shared LLM endpoint configuration.
 */
public record UpdateWorkspaceConnectionSettingsRequest(@NotNull Map<String, Object> sharedConfiguration) {}
