package com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspaceCreated;

/**
 * Response of a workspace creation: the new workspace id plus the id of its default budget.
 */
public record AiWorkspaceResponse(String id, String defaultBudgetId) {

  /**
   * Exposes only the two ids from the creation result, nothing else of the new workspace.
   */
  public static AiWorkspaceResponse from(AiWorkspaceCreated created) {
    return new AiWorkspaceResponse(created.id(), created.defaultBudgetId());
  }
}
