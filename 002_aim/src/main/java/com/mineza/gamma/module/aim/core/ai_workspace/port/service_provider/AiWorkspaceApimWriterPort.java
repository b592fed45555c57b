package com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider;

import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspace;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Driven port: APIM workspace-asset mutations — counterpart of {@link AiWorkspaceApimReaderPort}. */
public interface AiWorkspaceApimWriterPort {
  /** Create the AI Workspace and return its id. */
  String createAiWorkspace(
    String name,
    String description,
    String version,
    List<String> tags,
    ExecutionContext context,
    String userId
  );

  /** Attach an API to the workspace. */
  void attachApi(String aiWorkspaceId, String apiId, ExecutionContext context, String actorUserId);

  /** Detach an API from the workspace. */
  void detachApi(String aiWorkspaceId, String apiId, ExecutionContext context, String actorUserId);

  /**
   * Update the workspace; a null field is left unchanged.
   */
  AiWorkspace updateAiWorkspace(
    String aiWorkspaceId,
    String name,
    @Nullable String description,
    @Nullable String version,
    @Nullable List<String> tags,
    ExecutionContext context,
    String userId
  );

  /** Delete the workspace. */
  void deleteAiWorkspace(String aiWorkspaceId, ExecutionContext context, String actorUserId);
}
