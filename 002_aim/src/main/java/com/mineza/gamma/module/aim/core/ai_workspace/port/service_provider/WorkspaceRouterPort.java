package com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider;

import com.mineza.gamma.module.aim.core.ai_workspace.model.RouterDefinition;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceRouterState;

import io.gravitee.rest.api.service.common.ExecutionContext;

/** Driven port: router reads and writes. */
public interface WorkspaceRouterPort {
  /**
   * Reads the router's state on the given AI Workspace, as seen by the user.
   */
  WorkspaceRouterState read(ExecutionContext context, String aiWorkspaceId, String userId, boolean isAdmin);

  /** Write the router of the given AI Workspace. */
  void write(ExecutionContext context, String aiWorkspaceId, RouterDefinition router, String actorUserId);
}
