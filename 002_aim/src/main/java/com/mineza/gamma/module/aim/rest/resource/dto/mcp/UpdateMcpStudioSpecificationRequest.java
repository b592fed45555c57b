/*
 * Request body that replaces an MCP studio specification and serves as the core update command.
 * The JSON "upstreamAuth" array is read into upstreamAuthEntries and converted to core entries
 * when upstreamAuth() is called.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.mcp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioUpstreamAuthEntry;
import com.mineza.gamma.module.aim.core.mcp.model.UpdateMcpStudioSpecificationCommand;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record UpdateMcpStudioSpecificationRequest(
    @NotNull CreateMcpStudioRequest.SpecificationDto specification,
    /** null → no upstream auth. */
    @Nullable @JsonProperty("upstreamAuth") List<CreateMcpStudioRequest.UpstreamAuthEntryDto> upstreamAuthEntries)
    implements UpdateMcpStudioSpecificationCommand {

  public UpdateMcpStudioSpecificationRequest {
    // Turning null into an empty list lets upstreamAuth() stream without a null check, so an
    // omitted array and [] behave alike.
    upstreamAuthEntries = upstreamAuthEntries == null ? List.of() : upstreamAuthEntries;
  }

  @Override
  public List<McpStudioUpstreamAuthEntry> upstreamAuth() {
    return upstreamAuthEntries.stream()
        .map(CreateMcpStudioRequest.UpstreamAuthEntryDto::toCore)
        .toList();
  }
}
