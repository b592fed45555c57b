package com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Request to retitle, describe or version a workspace. Only the name is mandatory.
 */
public record UpdateAiWorkspaceRequest(
  @NotBlank String name,
  @Nullable String description,
  @Nullable String version,
  @Nullable List<String> tags) {}
