package com.mineza.gamma.module.aim.core.mcp_server.use_case;

import com.mineza.gamma.module.aim.core.mcp_server.domain_service.McpServerImportDomainService;
import com.mineza.gamma.module.aim.core.mcp_server.domain_service.McpServerOwnSourceDomainService;
import com.mineza.gamma.module.aim.core.mcp_server.domain_service.McpServerProtocolVersionsChangeDomainService;
import com.mineza.gamma.module.aim.core.mcp_server.model.ImportMcpServerCommand;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServer;
import com.mineza.gamma.module.aim.core.mcp_server.port.repository.McpServerRepository;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Thin wrapper around the import domain service holding the import logic.
 *
 * <p>After the write, {@link McpServerProtocolVersionsChangeDomainService} is given the server as
 * it was before the import and as it is after.
 */
@UseCase
@RequiredArgsConstructor
public class ImportMcpServerUseCase {

  private final McpServerRepository mcpServerRepository;
  private final McpServerImportDomainService mcpServerImportDomainService;
  private final McpServerProtocolVersionsChangeDomainService protocolVersionsChange;
  private final McpServerOwnSourceDomainService ownSource;

  /**
   * Runs the import, then reports the protocol-version change relative to the prior state.
   */
  public Output execute(Input input) {
    // Capture the previous state BEFORE the import overwrites it.
    McpServer existing =
        mcpServerRepository
            .findFirstBySourceId(input.environmentId(), input.command().sourceId())
            .orElse(null);

    McpServerImportDomainService.Result result;
    try {
      // The import domain service does the write itself; this class does not save.
      result = mcpServerImportDomainService.importServer(input.command(), input.organizationId(), input.environmentId());
    } catch (RuntimeException e) {
      // The import failed: remove the source if it is left empty, keeping the original failure.
      try {
        // Cleanup only runs when the import throws. A successful import leaves the source in
        // place.
        ownSource.removeIfEmpty(input.environmentId(), input.command().sourceId());
      } catch (RuntimeException cleanup) {
        // A cleanup failure is attached to the import failure, so the caller still sees the
        // original error.
        e.addSuppressed(cleanup);
      }
      throw e;
    }
    protocolVersionsChange.afterWrite(
        existing, result.server(), new ExecutionContext(input.organizationId(), input.environmentId()), input.userId());

    return new Output(result.server(), result.toolCount(), result.promptCount(), result.resourceCount());
  }

  public record Input(
      ImportMcpServerCommand command,
      String organizationId,
      String environmentId,
      @Nullable String userId) {}

  public record Output(McpServer server, int toolCount, int promptCount, int resourceCount) {}
}
