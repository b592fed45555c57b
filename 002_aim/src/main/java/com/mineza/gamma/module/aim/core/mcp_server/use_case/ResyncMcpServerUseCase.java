/*
 * Re-imports a server that is already stored. The first server found for the source id is loaded.
 * Its stored connection must have an endpoint and a transport, and for oauth2 also a client id,
 * client secret and token URL. That stored connection is used as-is for discovery, and the
 * discovered data is run through the import domain service. The loaded row is then passed to the
 * protocol-versions change service as the "before" state and the imported server as the "after"
 * state. The tool, prompt and resource counts come from the import result.
 */
package com.mineza.gamma.module.aim.core.mcp_server.use_case;

import com.mineza.gamma.module.aim.core.mcp_server.domain_service.McpServerImportDomainService;
import com.mineza.gamma.module.aim.core.mcp_server.domain_service.McpServerProtocolVersionsChangeDomainService;
import com.mineza.gamma.module.aim.core.mcp_server.exception.InvalidMcpServerException;
import com.mineza.gamma.module.aim.core.mcp_server.model.DiscoveredServer;
import com.mineza.gamma.module.aim.core.mcp_server.model.ImportMcpServerCommand;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServer;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerExtensions;
import com.mineza.gamma.module.aim.core.mcp_server.port.repository.McpServerRepository;
import com.mineza.gamma.module.aim.core.mcp_server.port.service_provider.McpServerDiscovery;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Re-fetch tools/prompts/resources from the MCP server configured against {@code sourceId} and
 * import them again into the existing server. Backs the "Re-sync" action.
 *
 * <p>Unlike {@code DiscoverMcpServerUseCase} and {@code ImportMcpServerUseCase}, this use case
 * treats the server as <em>already known</em>: it has been imported at least once, and we have a
 * stored {@link McpServerExtensions} (endpoint, transport, auth config) to re-contact.
 */
@UseCase
@RequiredArgsConstructor
public class ResyncMcpServerUseCase {

  private final McpServerRepository mcpServerRepository;
  private final McpServerDiscovery mcpServerDiscovery;
  private final McpServerImportDomainService mcpServerImportDomainService;
  private final McpServerProtocolVersionsChangeDomainService protocolVersionsChange;

  public Output execute(Input input) {
    // Only the first match for the source is used. A source with no server fails with
    // InvalidMcpServerException and code mcp-server.resync.not-found, not
    // McpServerNotFoundException.
    McpServer existing =
        mcpServerRepository
            .findFirstBySourceId(input.environmentId(), input.sourceId())
            .orElseThrow(
                () ->
                    new InvalidMcpServerException(
                        "mcp-server.resync.not-found",
                        "No MCP server has been imported for source " + input.sourceId()));

    McpServerExtensions connection = existing.extensions();
    // Null extensions, or a missing endpoint or transport, is rejected before any outbound call,
    // with code mcp-server.resync.invalid.
    if (connection == null || connection.endpoint() == null || connection.transport() == null) {
      throw new InvalidMcpServerException(
          "mcp-server.resync.invalid",
          "Existing MCP server has no stored endpoint/transport to re-sync from");
    }

    // Reject before any outbound discovery call when stored OAuth config is incomplete.
    if ("oauth2".equals(connection.authType()) && !hasCompleteOAuth(connection)) {
      // Only the "oauth2" auth type is checked. For example, a client secret of "  " fails hasText
      // and is rejected here. Any other auth type goes straight to discovery.
      throw new InvalidMcpServerException(
          "mcp-server.resync.invalid",
          "Stored OAuth config is incomplete: oauthClientId, oauthClientSecret and oauthTokenUrl are required to re-sync");
    }

    // Uses only the stored connection; the input carries no connection settings, so a resync
    // cannot change the endpoint or the credentials.
    DiscoveredServer discovered = mcpServerDiscovery.discover(connection);

    // Source id and source kind are copied from the existing row, so the import targets the same
    // source that was looked up.
    McpServerImportDomainService.Result result =
        mcpServerImportDomainService.importServer(
            new ImportMcpServerCommand(
                existing.sourceId(), existing.sourceKind(), connection, discovered),
            input.organizationId(),
            input.environmentId());
    // existing was read before the import, so the change service sees the true previous protocol
    // versions.
    protocolVersionsChange.afterWrite(
        existing,
        result.server(),
        new ExecutionContext(input.organizationId(), input.environmentId()),
        input.userId());

    return new Output(result.server(), result.toolCount(), result.promptCount(), result.resourceCount());
  }

  private static boolean hasCompleteOAuth(McpServerExtensions connection) {
    return hasText(connection.oauthClientId())
        && hasText(connection.oauthClientSecret())
        && hasText(connection.oauthTokenUrl());
  }

  /**
   * Treats null, empty and whitespace-only values alike as missing.
   */
  private static boolean hasText(String value) {
    return value != null && !value.isBlank();
  }

  /**
   * sourceId selects the server to resync, and userId may be null.
   */
  public record Input(
      String sourceId, String organizationId, String environmentId, @Nullable String userId) {}

  public record Output(McpServer server, int toolCount, int promptCount, int resourceCount) {}
}
