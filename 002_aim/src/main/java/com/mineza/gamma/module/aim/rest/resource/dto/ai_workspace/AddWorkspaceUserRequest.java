package com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;

import org.jspecify.annotations.Nullable;

/**
 * Request to add a user to a workspace, identified either by {@code userId} or by {@code reference}, together with
 * the {@code budgetId} to assign.
 */
public record AddWorkspaceUserRequest(@Nullable String userId, @Nullable String reference, @NotBlank String budgetId) {

  /**
   * Bean Validation runs this getter as a property check. The request fails unless userId or
   * reference is non-blank. Having both is allowed.
   */
  @AssertTrue(message = "Either 'userId' or 'reference' must be provided.")
  public boolean isUserIdOrReferencePresent() {
    return (userId != null && !userId.isBlank()) || (reference != null && !reference.isBlank());
  }
}
