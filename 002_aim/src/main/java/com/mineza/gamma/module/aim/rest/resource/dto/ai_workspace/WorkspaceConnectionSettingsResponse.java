/*
 * Converts core WorkspaceConnectionSettings into a response. The workspace-level shared
 * configuration passes through unchanged. Each provider is rebuilt as a Provider that keeps its
 * name and its own configuration, in the same order.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceConnectionSettings;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A workspace's connection settings: the shared LLM endpoint configuration, plus each provider's own shared
 * configuration.
 */
public record WorkspaceConnectionSettingsResponse(
  Map<String, Object> sharedConfiguration,
  List<Provider> providers) {

  /**
   * The provider's sharedConfiguration may be null, and that null is passed through as is.
   */
  public record Provider(String name, @Nullable Map<String, Object> sharedConfiguration) {}

  public static WorkspaceConnectionSettingsResponse from(WorkspaceConnectionSettings settings) {
    return new WorkspaceConnectionSettingsResponse(
      settings.sharedConfiguration(),
      settings.providers().stream()
        .map(p -> new Provider(p.name(), p.sharedConfiguration()))
        .toList()
    );
  }
}
