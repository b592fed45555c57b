package com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Optional;

/** Driven port: derived names and uniqueness checks for a new workspace. */
public interface AiWorkspaceNameVerifierPort {
  /** Derive the workspace's context path from {@code displayName}. */
  String contextPathFor(String displayName);

  /** Derive the workspace's entity id from {@code displayName}. */
  String entityIdFor(String displayName);

  /** The id of an API Product that already has this name, if any. */
  Optional<String> findApiProductIdByName(String displayName, ExecutionContext context);

  /** The reason this context path can't be used, or empty when it is available. */
  Optional<String> contextPathUnavailableReason(String contextPath, ExecutionContext context);

  /** Whether this {@code entityId} is already taken. */
  boolean isEntityIdTaken(String entityId, ExecutionContext context);
}
