/*
 * Renders a WorkspaceRouterState as the workspace router's request and response steps, each mapped
 * through RouterPolicyStepDto.from, plus one Divergence per diverged budget. Step order within
 * each pipeline is kept.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.model.RouterDivergence;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceRouterState;

import java.util.List;

/**
 * JSON rendering of a workspace's router, with the budgets whose router diverged from it.
 */
public record WorkspaceRouterResponse(
  List<RouterPolicyStepDto> request,
  List<RouterPolicyStepDto> response,
  List<Divergence> divergences) {

  /**
   * Holds the budget's full routing, not a diff: its complete request and response steps next to
   * the budget id and name.
   */
  public record Divergence(
    String budgetId,
    String budgetName,
    List<RouterPolicyStepDto> request,
    List<RouterPolicyStepDto> response) {

    static Divergence from(RouterDivergence divergence) {
      return new Divergence(
        divergence.budgetId(),
        divergence.budgetName(),
        divergence.routing().request().stream().map(RouterPolicyStepDto::from).toList(),
        divergence.routing().response().stream().map(RouterPolicyStepDto::from).toList()
      );
    }
  }

  /**
   * The steps use the same RouterPolicyStepDto as update requests, so returned steps have the
   * shape an update accepts.
   */
  public static WorkspaceRouterResponse from(WorkspaceRouterState state) {
    return new WorkspaceRouterResponse(
      state.router().request().stream().map(RouterPolicyStepDto::from).toList(),
      state.router().response().stream().map(RouterPolicyStepDto::from).toList(),
      state.divergences().stream().map(Divergence::from).toList()
    );
  }
}
