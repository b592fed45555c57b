package com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Map;
import java.util.Set;

/** Driven port: API Product deployment state. */
public interface WorkspaceAssetDeploymentPort {
  /** For each of {@code apiIds}, the ids of the API Products that carry it. */
  Map<String, Set<String>> claimingProductIds(ExecutionContext context, Set<String> apiIds);

  /** The ids among {@code apiIds} still waiting to be deployed. */
  Set<String> awaitingDeploy(ExecutionContext context, Set<String> apiIds);
}
