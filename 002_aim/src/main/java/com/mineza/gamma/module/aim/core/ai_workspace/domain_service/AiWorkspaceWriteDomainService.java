package com.mineza.gamma.module.aim.core.ai_workspace.domain_service;

import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceProxyNotDeletedException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspaceCreated;
import com.mineza.gamma.module.aim.core.ai_workspace.model.CreateAiWorkspaceCommand;
import com.mineza.gamma.module.aim.core.ai_workspace.model.DefaultWorkspaceRouter;
import com.mineza.gamma.module.aim.core.ai_workspace.model.RouterDefinition;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimWriterPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.BudgetApimWriterPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.DefaultLlmProxyProvisionerPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.PolicyCatalogPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;

@DomainService
@RequiredArgsConstructor
public class AiWorkspaceWriteDomainService {

  private static final Logger log = NodeLoggerFactory.getLogger(AiWorkspaceWriteDomainService.class);
  private static final String REQUEST_PHASE = "REQUEST";

  private final DefaultLlmProxyProvisionerPort proxyProvisioner;
  private final AiWorkspaceApimWriterPort apimWriter;
  private final BudgetApimWriterPort budgetWriter;
  private final PolicyCatalogPort policyCatalog;

  // API Product first, then its default-budget plan. If the plan cannot be created the freshly
  // materialized product is rolled back; the compensation is best-effort and a failure to undo is
  // logged and attached as suppressed rather than masking the original cause.
  public AiWorkspaceCreated create(
      CreateAiWorkspaceCommand command, ExecutionContext ctx, String userId) {
    // The name is trimmed, as in name verification.
    var apiProductId =
        apimWriter.createAiWorkspace(
            command.name().trim(),
            command.description(),
            command.version(),
            command.tags(),
            ctx,
            userId);

    String defaultBudgetPlanId;
    try {
      defaultBudgetPlanId =
          budgetWriter.createDefaultBudgetPlan(
              apiProductId, command.defaultBudget(), startingRouter(), ctx, userId);
    } catch (RuntimeException e) {
      // Only runtime failures trigger the rollback. The product id is logged so a leftover product
      // can be found.
      log.debug(
          "Default-budget plan creation failed for AI Workspace {} — rolling it back",
          apiProductId,
          e);
      deleteQuietly(
          "AI Workspace " + apiProductId, () -> apimWriter.deleteAiWorkspace(apiProductId, ctx, userId), e);
      // The original error is rethrown unchanged, with any rollback failure attached to it as
      // suppressed.
      throw e;
    }
    return new AiWorkspaceCreated(apiProductId, defaultBudgetPlanId);
  }

  // The default budget starts with the default router only when the installed routing policy
  // supports the request phase; otherwise the router starts empty.
  private RouterDefinition startingRouter() {
    // The policy catalog is queried at each creation, so the starting router follows the routing
    // policy installed at that time.
    return policyCatalog.supportsPhase("ai-routing", REQUEST_PHASE)
        ? DefaultWorkspaceRouter.definition()
        : RouterDefinition.empty();
  }

  // AI Workspace first, then each of its proxies. A proxy whose deletion fails does not stop the
  // ones after it; the failure is reported once, with the exact remaining ids.
  public void delete(
      String aiWorkspaceId, List<String> proxyApiIds, ExecutionContext ctx, String userId) {
    // If the workspace deletion throws, no proxy deletion is attempted. If a proxy deletion fails
    // afterwards, the workspace is already gone and its proxies remain.
    apimWriter.deleteAiWorkspace(aiWorkspaceId, ctx, userId);
    var leftBehind = new ArrayList<String>();
    RuntimeException firstFailure = null;
    for (var proxyApiId : proxyApiIds) {
      try {
        proxyProvisioner.delete(proxyApiId, ctx, userId);
      } catch (RuntimeException e) {
        leftBehind.add(proxyApiId);
        // The first failure becomes the cause, and later ones are attached to it as suppressed, so
        // none is lost.
        if (firstFailure == null) {
          firstFailure = e;
        } else {
          firstFailure.addSuppressed(e);
        }
      }
    }
    // With an empty proxy list or no failures, nothing is thrown.
    if (firstFailure != null) {
      throw new AiWorkspaceProxyNotDeletedException(aiWorkspaceId, leftBehind, firstFailure);
    }
  }

  // Best-effort undo of a side effect that already succeeded. A failure to undo is logged and
  // attached to the in-flight `origin` error as a suppressed exception, so it is diagnosable without
  // replacing the error that actually matters.
  private void deleteQuietly(String what, Runnable rollback, RuntimeException origin) {
    try {
      rollback.run();
    } catch (RuntimeException rollbackError) {
      log.warn("Rollback failed while cleaning up {} — it may be left orphaned", what, rollbackError);
      origin.addSuppressed(rollbackError);
    }
  }
}
