package com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider;

import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceUserUsage;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Driven port: per-application usage analytics of a workspace.
 */
public interface WorkspaceUsageAnalyticsPort {
  /**
   * Usage per application over {@code [since, until]}, keyed by application id, or empty when it can't be read.
   */
  Optional<Map<String, WorkspaceUserUsage>> usageByApplication(
    ExecutionContext context,
    String userId,
    String workspaceId,
    Set<String> applicationIds,
    Instant since,
    Instant until
  );
}
