package com.mineza.gamma.module.aim.core.ai_workspace.model;

import org.jspecify.annotations.Nullable;

/** A member of a workspace: an application subscribed to one budget plan. */
public record WorkspaceUser(String subscriptionId, @Nullable String userId, String applicationId, String budgetId, WorkspaceUserStatus status) {}
