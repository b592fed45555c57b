package com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider;

import com.mineza.gamma.module.aim.core.ai_workspace.model.RouterDefinition;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceRouterState;

import io.gravitee.rest.api.service.common.ExecutionContext;

/** Driven port: router reads and writes. */
public interface WorkspaceRouterPort {
  /**
   * Reads the router's state on the given LLM Proxy. The withModelLeaves flag also asks for the
   * model leaves.
   */
  WorkspaceRouterState read(ExecutionContext context, String routerId, String llmProxyApiId, boolean withModelLeaves);

  /** Write the router of the given LLM Proxy. */
  void write(ExecutionContext context, String llmProxyApiId, RouterDefinition router, String actorUserId);
}
