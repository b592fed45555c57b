/*
 * The result of creating a workspace: its id and its default budget's id.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.model;

public record AiWorkspaceCreated(String id, String defaultBudgetId) {}
