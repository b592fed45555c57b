/*
 * A workspace router together with the budgets whose routing differs from it.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.model;

import java.util.List;

public record WorkspaceRouterState(RouterDefinition router, List<RouterDivergence> divergences) {}
