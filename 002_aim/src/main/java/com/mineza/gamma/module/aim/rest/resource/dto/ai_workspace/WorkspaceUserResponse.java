/*
 * Maps a workspace user to its REST shape. Identity, budget and status fields are copied from the
 * user, while display name and source come from profiles that were already resolved.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceUser;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceUserStatus;
import com.mineza.gamma.module.aim.rest.resource.OwnerDisplayNames;

import org.jspecify.annotations.Nullable;

public record WorkspaceUserResponse(
        String subscriptionId,
        @Nullable String userId,
        String applicationId,
        String budgetId,
        WorkspaceUserStatus status,
        @Nullable String displayName,
        @Nullable String source) {

    /**
     * Both profile lookups are keyed by the nullable userId. Whatever the resolved profiles return
     * for that id, null included, is passed through as is.
     */
    public static WorkspaceUserResponse from(WorkspaceUser user, OwnerDisplayNames.Resolved profiles) {
        return new WorkspaceUserResponse(
                user.subscriptionId(),
                user.userId(),
                user.applicationId(),
                user.budgetId(),
                user.status(),
                profiles.nameOf(user.userId()),
                profiles.sourceOf(user.userId()));
    }
}
