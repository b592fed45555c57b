/*
 * Models an AI workspace with its owner, timestamps, deployment state and asset ids; the record is
 * immutable, so every change builds a new instance.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.model;

import java.time.Instant;
import java.util.List;
import org.jspecify.annotations.Nullable;

/** An AI workspace: an API product whose assets are the workspace's proxies. */
public record AiWorkspace(
    String id,
    String name,
    String version,
    @Nullable String description,
    List<String> tags,
    @Nullable String contextPath,
    @Nullable Owner owner,
    @Nullable Instant createdAt,
    @Nullable Instant updatedAt,
    @Nullable String deploymentState,
    List<String> assetIds
) {
    public record Owner(String id, @Nullable String displayName, @Nullable String email) {}

    /**
     * Copies every other field unchanged; a field added to the record must be passed along here
     * and in AiWorkspaces.withContextPath as well.
     */
    public AiWorkspace withDeploymentState(String state) {
        return new AiWorkspace(id, name, version, description, tags, contextPath, owner, createdAt, updatedAt, state, assetIds);
    }
}
