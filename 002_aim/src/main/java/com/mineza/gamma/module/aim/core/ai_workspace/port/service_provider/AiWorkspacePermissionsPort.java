package com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider;

import com.mineza.gamma.module.aim.core.identity.model.User;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Map;

/**
 * Driven port: reads the acting user's permissions on a workspace.
 */
public interface AiWorkspacePermissionsPort {
  /**
   * The permissions of {@code caller} on {@code workspaceId}.
   */
  Map<String, String> permissionsOf(ExecutionContext context, String workspaceId, User caller);
}
