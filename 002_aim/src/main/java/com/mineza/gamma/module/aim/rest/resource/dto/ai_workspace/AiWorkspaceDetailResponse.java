/*
 * Maps a core AiWorkspace onto a flat REST response. The from method copies each field one to one.
 * It converts the nested owner through toOwner into this record's own Owner type, and turns
 * timestamps into strings with toString so the JSON carries text.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspace;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A workspace with its owner and creation info, as shown by the detail view.
 */
public record AiWorkspaceDetailResponse(
  String id,
  String name,
  @Nullable String description,
  String version,
  List<String> assetIds,
  @Nullable String deploymentState,
  @Nullable String contextPath,
  @Nullable Owner owner,
  @Nullable String createdAt,
  @Nullable String updatedAt,
  List<String> tags) {

  /**
   * Mirrors the core owner so the response does not expose the core model type. Only id is
   * non-null.
   */
  public record Owner(String id, @Nullable String displayName, @Nullable String email) {}

  public static AiWorkspaceDetailResponse from(AiWorkspace aiWorkspace) {
    return new AiWorkspaceDetailResponse(
      aiWorkspace.id(),
      aiWorkspace.name(),
      aiWorkspace.description(),
      aiWorkspace.version(),
      aiWorkspace.assetIds(),
      aiWorkspace.deploymentState(),
      aiWorkspace.contextPath(),
      toOwner(aiWorkspace.owner()),
      // dates are rendered as strings, or null when unknown
      aiWorkspace.createdAt() == null ? null : aiWorkspace.createdAt().toString(),
      aiWorkspace.updatedAt() == null ? null : aiWorkspace.updatedAt().toString(),
      aiWorkspace.tags()
    );
  }

  /**
   * A workspace without an owner yields null here, so the response's owner is absent rather than
   * an empty object.
   */
  private static @Nullable Owner toOwner(AiWorkspace.@Nullable Owner owner) {
    return owner == null ? null : new Owner(owner.id(), owner.displayName(), owner.email());
  }
}
