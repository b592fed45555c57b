/*
 * States what creating a workspace needs; description is the only member marked nullable.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.model;

import java.util.List;
import org.jspecify.annotations.Nullable;

public interface CreateAiWorkspaceCommand {
    String name();

    String version();

    @Nullable String description();

    DefaultBudget defaultBudget();

    List<String> tags();
}
