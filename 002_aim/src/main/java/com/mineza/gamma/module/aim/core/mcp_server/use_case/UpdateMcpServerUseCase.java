/*
 * Replaces the metadata, definition, slug and source of an existing server. Source id and source
 * kind are validated as on create, and protocol-version servability is checked, before the
 * existing row is loaded. The updated server is derived with McpServer.applyUpdate, saved, and
 * then passed with the old row to the protocol-versions change service. That service's MCP Studio
 * sync result is returned with the saved server.
 */
package com.mineza.gamma.module.aim.core.mcp_server.use_case;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpStudioServerVersionsSyncDomainService;
import com.mineza.gamma.module.aim.core.mcp_server.domain_service.McpServerConnectionSettingsDomainService;
import com.mineza.gamma.module.aim.core.mcp_server.domain_service.McpServerProtocolVersionsChangeDomainService;
import com.mineza.gamma.module.aim.core.mcp_server.exception.InvalidMcpServerException;
import com.mineza.gamma.module.aim.core.mcp_server.exception.McpServerNotFoundException;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServer;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerProtocolVersions;
import com.mineza.gamma.module.aim.core.mcp_server.model.UpdateMcpServerCommand;
import com.mineza.gamma.module.aim.core.mcp_server.port.repository.McpServerRepository;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;
import com.mineza.gamma.module.aim.core.shared.port.CatalogSourceLookup;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Replace the metadata on an MCP server. No enrichment is performed. PUT semantics:
 * overwrites the full metadata map; does NOT re-enrich.
 *
 * <p>After the write, {@link McpServerProtocolVersionsChangeDomainService} is given the server
 * before and after the update and returns the sync result of the affected MCP Studios.
 */
@UseCase
@RequiredArgsConstructor
public class UpdateMcpServerUseCase {

  private final McpServerRepository mcpServerRepository;
  private final CatalogSourceLookup sourceLookup;
  /**
   * Its afterWrite result is returned to the caller as the studio sync summary.
   */
  private final McpServerProtocolVersionsChangeDomainService protocolVersionsChange;
  private final McpServerConnectionSettingsDomainService connectionSettings;

  public Output execute(Input input) {
    var command = input.command();

    // Validation precedes the existence check, so a blank sourceId on an unknown server id reports
    // sourceId.required rather than not-found.
    if (command.sourceId() == null || command.sourceId().isBlank()) {
      throw new InvalidMcpServerException("sourceId.required", "sourceId is required");
    }
    String sourceKind =
        sourceLookup
            .findSourceKind(input.environmentId(), command.sourceId())
            .orElseThrow(
                () ->
                    new InvalidMcpServerException(
                        "sourceId.unknown", "sourceId does not reference a known source"));

    // Checked before the repository read, so servability errors appear even for ids that do not
    // exist.
    McpServerProtocolVersions.requireServable(command.extensions());

    McpServer existing =
        mcpServerRepository
            .findById(input.environmentId(), input.id())
            .orElseThrow(() -> new McpServerNotFoundException(input.id()));

    // Null when serverInfo is absent; slugForUpdate also receives the current slug to fall back
    // on.
    String serverName =
        command.definition().serverInfo() != null ? command.definition().serverInfo().name() : null;
    // Unlike create, settle receives the existing extensions as its previous value, so the stored
    // settings take part in settling the new ones. The update date is set to now.
    McpServer updated =
        existing.applyUpdate(
            CatalogEntityId.slugForUpdate(
                "mcp-server", command.entityId(), existing.slug(), serverName),
            command.sourceId(),
            sourceKind,
            command.metadata(),
            command.definition(),
            connectionSettings.settle(command.extensions(), existing.extensions()),
            Instant.now());
    McpServer saved = mcpServerRepository.save(updated);
    // The change service compares the pre-update row with the saved one; its result may be null,
    // as the Output's @Nullable studioSync allows.
    McpStudioServerVersionsSyncDomainService.Result studioSync =
        protocolVersionsChange.afterWrite(
            existing,
            saved,
            new ExecutionContext(input.organizationId(), input.environmentId()),
            input.userId());

    return new Output(saved, studioSync);
  }

  /**
   * id names the server to replace, and userId may be null and is only forwarded to the change
   * service.
   */
  public record Input(
      String organizationId,
      String environmentId,
      @Nullable String userId,
      String id,
      UpdateMcpServerCommand command) {}

  /** Carries the synced MCP Studio summary. */
  public record Output(
      McpServer server, McpStudioServerVersionsSyncDomainService.@Nullable Result studioSync) {}
}
