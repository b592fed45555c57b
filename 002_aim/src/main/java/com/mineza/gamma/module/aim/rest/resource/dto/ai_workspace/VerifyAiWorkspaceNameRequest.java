package com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace;

import jakarta.validation.constraints.NotBlank;

/** Request to check that a workspace name is available for creation. */
public record VerifyAiWorkspaceNameRequest(@NotBlank String name) {}
