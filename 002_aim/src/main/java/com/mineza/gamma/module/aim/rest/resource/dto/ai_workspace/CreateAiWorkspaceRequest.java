/*
 * Binds and validates the workspace creation payload and is passed on as the core
 * CreateAiWorkspaceCommand. The defaultBudget field is validated in cascade.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.model.CreateAiWorkspaceCommand;
import com.mineza.gamma.module.aim.core.ai_workspace.model.DefaultBudget;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Request to create a workspace, carrying its {@link DefaultBudget}.
 */
public record CreateAiWorkspaceRequest(
  @NotBlank String name,
  @NotBlank String version,
  @Nullable String description,
  @NotNull @Valid DefaultBudget defaultBudget,
  @Nullable List<String> tags) implements CreateAiWorkspaceCommand {

  public CreateAiWorkspaceRequest {
    // Ensures the command never carries null tags: a missing list becomes empty, and a given list
    // is copied into an unmodifiable one. List.copyOf throws on a null element, as in ["a", null].
    tags = tags == null ? List.of() : List.copyOf(tags);
  }
}
