/*
 * One audit entry of a workspace: who raised which event, with key-value properties and an
 * optional patch; createdAt may be null.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.model;

import java.time.ZonedDateTime;
import java.util.List;
import org.jspecify.annotations.Nullable;

public record WorkspaceAudit(
    String id,
    @Nullable ZonedDateTime createdAt,
    String userId,
    @Nullable String userDisplayName,
    String event,
    List<Property> properties,
    @Nullable String patch
) {
    public record Property(String key, String value, @Nullable String name) {}
}
