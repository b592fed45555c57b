package com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider;

import io.gravitee.rest.api.service.common.ExecutionContext;

import org.jspecify.annotations.Nullable;

/** Driven port: resolve the acting principal onto one user id. */
public interface AiWorkspaceIdentityResolverPort {
  /**
   * Resolve the acting {@code (userId, reference)} to a user id.
   * Either argument may be null.
   */
  String resolveUserId(ExecutionContext context, @Nullable String userId, @Nullable String reference);
}
