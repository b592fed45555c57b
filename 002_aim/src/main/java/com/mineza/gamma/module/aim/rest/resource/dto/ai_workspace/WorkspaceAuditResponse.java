package com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceAudit;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * One audit event: create date, author, event type, the properties describing what changed and an optional
 * {@code patch}.
 */
public record WorkspaceAuditResponse(
  String id,
  String createdAt,
  User user,
  String event,
  List<Property> properties,
  @Nullable String patch) {

  public record User(String id, @Nullable String displayName) {}

  /**
   * name may be null, while key and value are always present.
   */
  public record Property(String key, String value, @Nullable String name) {}

  /**
   * Flattens the author into a User of id and display name. Properties keep the order the audit
   * lists them in.
   */
  public static WorkspaceAuditResponse from(WorkspaceAudit audit) {
    return new WorkspaceAuditResponse(
      audit.id(),
      // ISO instant string, or null when unknown
      audit.createdAt() == null ? null : audit.createdAt().toInstant().toString(),
      new User(audit.userId(), audit.userDisplayName()),
      audit.event(),
      audit.properties().stream()
        .map(p -> new Property(p.key(), p.value(), p.name()))
        .toList(),
      audit.patch()
    );
  }
}
