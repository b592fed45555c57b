/*
 * Builds modified copies of workspaces.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.model;

import java.util.Optional;

public final class AiWorkspaces {

    private AiWorkspaces() {}

    /** The workspace with the given context path, or unchanged when there is none. */
    public static AiWorkspace withContextPath(AiWorkspace w, Optional<String> contextPath) {
        // An empty optional returns the same instance; a present path builds a copy that keeps
        // every other field.
        return contextPath
            .map(path -> new AiWorkspace(w.id(), w.name(), w.version(), w.description(), w.tags(), path, w.owner(), w.createdAt(), w.updatedAt(), w.deploymentState(), w.assetIds()))
            .orElse(w);
    }
}
