package com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider;

import com.mineza.gamma.module.aim.core.ai_workspace.model.ProviderTrail;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceConnectionSettings;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;

import io.gravitee.definition.model.v4.analytics.Analytics;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Driven port: workspace audit — records workspace changes with their previous and updated values.
 */
public interface AiWorkspaceAuditPort {
  void modelAdded(ExecutionContext context, String actorId, String aiWorkspaceId, String providerKey, String modelKey);

  /**
   * The removed model is identified like an added one, by its provider key and model key.
   */
  void modelRemoved(ExecutionContext context, String actorId, String aiWorkspaceId, String providerKey, String modelKey);

  /**
   * Both previous and current are nullable, so either side of the recorded change may be absent.
   */
  void providerUpdated(
    ExecutionContext context,
    String actorId,
    String aiWorkspaceId,
    String providerKey,
    @Nullable ProviderTrail previous,
    @Nullable ProviderTrail current
  );

  /**
   * Both sides of the change are nullable.
   */
  void connectionSettingsUpdated(
    ExecutionContext context,
    String actorId,
    String aiWorkspaceId,
    @Nullable WorkspaceConnectionSettings previous,
    @Nullable WorkspaceConnectionSettings current
  );

  void entrypointsUpdated(
    ExecutionContext context,
    String actorId,
    String aiWorkspaceId,
    @Nullable LlmEntrypointConfig previous,
    @Nullable LlmEntrypointConfig current
  );

  /**
   * Covers the workspace's listed APIs in one entry.
   */
  void analyticsUpdated(
    ExecutionContext context,
    String actorId,
    String aiWorkspaceId,
    List<String> apiIds,
    @Nullable Analytics previous,
    @Nullable Analytics current
  );
}
