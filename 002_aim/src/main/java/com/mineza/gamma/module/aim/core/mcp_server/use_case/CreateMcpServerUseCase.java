/*
 * Creates a new root MCP server from a caller command. The source id is checked for presence and
 * then resolved through CatalogSourceLookup, which supplies the source kind, and the command's
 * extensions must pass McpServerProtocolVersions.requireServable. The server is then built with a
 * random UUID and a slug, saved through the repository, and the saved row is passed to the
 * protocol-versions change service with no previous state. Every check runs before the save, so a
 * rejected command stores nothing.
 */
package com.mineza.gamma.module.aim.core.mcp_server.use_case;

import com.mineza.gamma.module.aim.core.mcp_server.domain_service.McpServerConnectionSettingsDomainService;
import com.mineza.gamma.module.aim.core.mcp_server.domain_service.McpServerProtocolVersionsChangeDomainService;
import com.mineza.gamma.module.aim.core.mcp_server.exception.InvalidMcpServerException;
import com.mineza.gamma.module.aim.core.mcp_server.model.CreateMcpServerCommand;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServer;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerProtocolVersions;
import com.mineza.gamma.module.aim.core.mcp_server.port.repository.McpServerRepository;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;
import com.mineza.gamma.module.aim.core.shared.port.CatalogSourceLookup;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Instant;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Create an MCP server manually, with supplied metadata. Metadata is supplied by the caller and
 * stored as given — no enrichment is performed. Rejects an unknown or missing {@code sourceId}.
 */
@UseCase
@RequiredArgsConstructor
public class CreateMcpServerUseCase {

  private final McpServerRepository mcpServerRepository;
  private final CatalogSourceLookup sourceLookup;
  /**
   * Receives every saved server after the write; Create passes null as its "before" state.
   */
  private final McpServerProtocolVersionsChangeDomainService protocolVersionsChange;
  private final McpServerConnectionSettingsDomainService connectionSettings;

  public Output execute(Input input) {
    var command = input.command();

    // Validate the provided sourceId against the CatalogSourceLookup port.
    if (command.sourceId() == null || command.sourceId().isBlank()) {
      // A null or blank id such as "  " fails here with code sourceId.required, so the lookup port
      // is never called with it.
      throw new InvalidMcpServerException("sourceId.required", "sourceId is required");
    }
    // The source kind comes from the lookup result, not from the command. An id the lookup cannot
    // resolve fails with code sourceId.unknown.
    String sourceKind =
        sourceLookup
            .findSourceKind(input.environmentId(), command.sourceId())
            .orElseThrow(
                () ->
                    new InvalidMcpServerException(
                        "sourceId.unknown", "sourceId does not reference a known source"));

    // Runs before the server is built, so extensions it rejects never reach
    // connectionSettings.settle or the repository.
    McpServerProtocolVersions.requireServable(command.extensions());

    // Null when the definition has no serverInfo. slugForCreate then has only the command's
    // entityId and the "mcp-server" prefix to work from.
    String serverName =
        command.definition().serverInfo() != null ? command.definition().serverInfo().name() : null;
    // A single Instant feeds both creationDate and updateDate, so a new row starts with the two
    // dates equal.
    Instant now = Instant.now();
    McpServer server =
        McpServer.builder()
            .id(UUID.randomUUID().toString())
            .slug(CatalogEntityId.slugForCreate("mcp-server", command.entityId(), serverName))
            .sourceId(command.sourceId())
            .sourceKind(sourceKind)
            // Manually-created root: no parent
            .parentId(null)
            .organizationId(input.organizationId())
            .environmentId(input.environmentId())
            .creationDate(now)
            .updateDate(now)
            .metadata(command.metadata()) // stored as-is
            .definition(command.definition())
            .extensions(connectionSettings.settle(command.extensions(), null))
            .build();
    // The repository's returned instance, not the built one, is used from here on, so the change
    // service and the caller see whatever the save produced.
    McpServer saved = mcpServerRepository.save(server);
    // A null previous server marks this write as a creation for the protocol-versions change
    // service.
    protocolVersionsChange.afterWrite(
        null,
        saved,
        new ExecutionContext(input.organizationId(), input.environmentId()),
        input.userId());

    return new Output(saved);
  }

  /**
   * userId may be null and is only forwarded to the change service; organizationId and
   * environmentId also build its ExecutionContext.
   */
  public record Input(
      CreateMcpServerCommand command,
      String organizationId,
      String environmentId,
      @Nullable String userId) {}

  public record Output(McpServer server) {}
}
