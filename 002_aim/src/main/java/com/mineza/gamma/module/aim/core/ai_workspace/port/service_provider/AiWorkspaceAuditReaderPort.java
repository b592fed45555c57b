package com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider;

import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceAudit;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Driven port: reads workspace audit entries. It only reads them, never writes them; writing goes through
 * {@link AiWorkspaceAuditPort}.
 */
public interface AiWorkspaceAuditReaderPort {
  /**
   * Search the audit entries of {@code workspaceId}, paginated.
   *
   * @param events        the event types to read
   * @param from          {@code from} epoch-millis lower bound, or empty for unbounded
   * @param to            {@code to} epoch-millis upper bound, or empty for unbounded
   * @param page          page index
   * @param size          page size
   */
  AiWorkspaceAuditReaderPort.Page search(
    ExecutionContext context,
    String workspaceId,
    Set<String> events,
    Optional<Long> from,
    Optional<Long> to,
    int page,
    int size
  );

  /** The event types that can be searched. */
  List<String> listEvents();

  /** A page of audit entries plus the total count. */
  record Page(List<WorkspaceAudit> entries, long total) {}
}
