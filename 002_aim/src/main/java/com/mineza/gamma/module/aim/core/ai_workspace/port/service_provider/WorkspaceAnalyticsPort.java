package com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider;

import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceAssetAnalytics;

import io.gravitee.definition.model.v4.analytics.Analytics;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Driven port: read/write analytics of the workspace and its assets.
 */
public interface WorkspaceAnalyticsPort {
  /** The workspace's analytics configuration, or null. */
  @Nullable Analytics readWorkspace(ExecutionContext context, String workspaceApiId);

  /**
   * Write the workspace's analytics configuration.
   */
  void writeWorkspace(ExecutionContext context, String workspaceApiId, Analytics analytics);

  /** Read each asset's current analytics. */
  List<WorkspaceAssetAnalytics> read(ExecutionContext context, String workspaceApiId, List<String> apiIds);

  /** Set the analytics on an asset. */
  void write(ExecutionContext context, String apiId, Analytics analytics, String actorUserId);
}
