package com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspaceNameVerification;

import org.jspecify.annotations.Nullable;

/**
 * Result of a workspace name verification: the name as sent, the context path and entity id a workspace created
 * under it would use, and the availability outcome with its reason.
 */
public record VerifyAiWorkspaceNameResponse(
  String name,
  @Nullable String contextPath,
  @Nullable String entityId,
  boolean available,
  @Nullable String unavailableReason) {

  /**
   * Passes the verification through unchanged. contextPath, entityId and unavailableReason may be
   * null, so availability must be read from available, not inferred from the reason.
   */
  public static VerifyAiWorkspaceNameResponse from(AiWorkspaceNameVerification verification) {
    return new VerifyAiWorkspaceNameResponse(
      verification.name(),
      verification.contextPath(),
      verification.entityId(),
      verification.available(),
      verification.unavailableReason()
    );
  }
}
