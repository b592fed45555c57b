package com.mineza.gamma.module.aim.core.mcp_server.use_case;

import com.mineza.gamma.module.aim.core.mcp_server.domain_service.McpServerOwnSourceDomainService;
import com.mineza.gamma.module.aim.core.mcp_server.exception.McpServerInUseException;
import com.mineza.gamma.module.aim.core.mcp_server.exception.McpServerNotFoundException;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServer;
import com.mineza.gamma.module.aim.core.mcp_server.port.repository.McpServerRepository;
import com.mineza.gamma.module.aim.core.mcp_server.port.service_provider.McpServerReferenceChecker;

import io.gravitee.apim.core.UseCase;
import io.gravitee.node.logging.NodeLoggerFactory;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;

/**
 * Delete an MCP server row directly. Rejected if any MCP Studio references the server. After
 * successfully removing the server, also removes its (now orphaned) managed source.
 *
 * <p>The server row is the unit of deletion. Once {@code mcpServerRepository.deleteWithChildren}
 * succeeds, the MCP server is gone regardless of any subsequent source-cleanup outcome — a source
 * that cannot be removed is only logged.
 */
@UseCase
@RequiredArgsConstructor
public class DeleteMcpServerUseCase {

  private static final Logger log = NodeLoggerFactory.getLogger(DeleteMcpServerUseCase.class);

  private final McpServerRepository mcpServerRepository;
  private final McpServerOwnSourceDomainService ownSource;
  private final McpServerReferenceChecker referenceChecker;

  /**
   * The server must exist, and no MCP Studio may reference it, before anything is deleted.
   */
  public void execute(Input input) {
    McpServer existing =
        mcpServerRepository
            .findById(input.environmentId(), input.id())
            .orElseThrow(() -> new McpServerNotFoundException(input.id()));

    // This is checked before deleting so a referenced server is never removed. The exception
    // carries the references for its message.
    var references = referenceChecker.findReferencingStudios(input.environmentId(), existing.id());
    if (!references.isEmpty()) {
      throw new McpServerInUseException(existing.id(), references);
    }

    // Remove the root together with all of its children.
    mcpServerRepository.deleteWithChildren(existing.id());

    // Best-effort cleanup: the server is gone, so a source cleanup failure is only logged and
    // not propagated to the caller.
    try {
      // This runs after the delete, so the server no longer counts toward its source when
      // emptiness is checked.
      ownSource.removeIfEmpty(input.environmentId(), existing.sourceId());
    } catch (RuntimeException e) {
      // The exception is passed last, so SLF4J logs it as the throwable rather than as a
      // placeholder argument.
      log.warn(
          "MCP server {} was deleted, but its source {} could not be removed",
          existing.id(),
          existing.sourceId(),
          e);
    }
  }

  public record Input(String environmentId, String id) {}
}
