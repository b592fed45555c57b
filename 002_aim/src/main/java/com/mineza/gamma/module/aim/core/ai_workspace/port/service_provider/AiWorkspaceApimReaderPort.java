package com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider;

import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspace;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspaceListCriteria;
import com.mineza.gamma.module.aim.core.ai_workspace.model.Budget;
import com.mineza.gamma.module.aim.core.ai_workspace.model.RouterDefinition;

import io.gravitee.common.data.domain.Page;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Driven port: read access to AI workspaces and their assets in APIM.
 */
public interface AiWorkspaceApimReaderPort {
  /**
   * One page of AI Workspaces for userId matching criteria. With isAdmin every workspace of the
   * environment is a candidate, otherwise only those userId owns; page and size pick the slice. Unlike
   * findAllWorkspaces, this returns a Page, so callers get one slice rather than every workspace.
   */
  Page<AiWorkspace> list(
    ExecutionContext context,
    String userId,
    boolean isAdmin,
    int page,
    int size,
    AiWorkspaceListCriteria criteria
  );

  /** The asset ids of every AI Workspace. */
  Set<String> findAllWorkspaceAssetIds(ExecutionContext context);

  /** Every AI Workspace. */
  java.util.List<AiWorkspace> findAllWorkspaces(ExecutionContext context);

  /** One AI Workspace by id. */
  Optional<AiWorkspace> get(ExecutionContext context, String workspaceId);

  /** The default LLM Proxy of the workspace, or empty if there is none. */
  Optional<String> findDefaultLlmProxyId(ExecutionContext context, String workspaceId);

  /** The ids of the workspace's assets of the given API type. */
  List<String> findAssetIdsOfKind(ExecutionContext context, String workspaceId, ApiType type);

  /** The id of the workspace's asset of the given API type, or empty if there is none. */
  Optional<String> findAssetId(ExecutionContext context, String workspaceId, ApiType type);

  /** The context path of the workspace's default LLM Proxy, or empty if there is none. */
  Optional<String> findDefaultLlmProxyContextPath(ExecutionContext context, AiWorkspace workspace);

  /** Every budget of the workspace. */
  List<Budget> findAllBudgets(ExecutionContext context, String workspaceId, String userId, boolean isAdmin);

  /** A single page of the workspace's budgets. */
  Page<Budget> listBudgets(
    ExecutionContext context,
    String workspaceId,
    String userId,
    boolean isAdmin,
    int page,
    int size
  );

  /** The router of each listed budget, keyed by budget id. */
  Map<String, RouterDefinition> getBudgetRouting(
    ExecutionContext context,
    String workspaceId,
    Collection<String> budgetIds
  );
}
