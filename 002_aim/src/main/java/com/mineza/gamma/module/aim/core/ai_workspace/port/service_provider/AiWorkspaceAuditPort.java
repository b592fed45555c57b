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
  void modelAdded(ExecutionContext context, String workspaceId, String llmProxyId, String providerId, String modelId);

  /**
   * Unlike modelAdded, the removed model is identified by the LLM Proxy tag value, not by a
   * provider id.
   */
  void modelRemoved(ExecutionContext context, String workspaceId, String llmProxyId, String llmProxyTagValue, String modelId);

  /**
   * Both previous and updated are nullable, so either side of the recorded change may be absent.
   */
  void providerUpdated(
    ExecutionContext context,
    String workspaceId,
    String llmProxyId,
    String providerId,
    @Nullable ProviderTrail previous,
    @Nullable ProviderTrail updated
  );

  /**
   * Keyed by apiKey rather than llmProxyId; both sides of the change are nullable.
   */
  void connectionSettingsUpdated(
    ExecutionContext context,
    String workspaceId,
    String apiKey,
    @Nullable WorkspaceConnectionSettings previous,
    @Nullable WorkspaceConnectionSettings updated
  );

  void entrypointsUpdated(
    ExecutionContext context,
    String workspaceId,
    String apiKey,
    @Nullable LlmEntrypointConfig previous,
    @Nullable LlmEntrypointConfig updated
  );

  /**
   * Covers the LLM Proxy and the listed tools in one entry.
   */
  void analyticsUpdated(
    ExecutionContext context,
    String workspaceId,
    String llmProxyId,
    List<String> toolIds,
    @Nullable Analytics previous,
    @Nullable Analytics updated
  );
}
