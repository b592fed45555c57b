/*
 * Reads one MCP server by environment id and server id, throwing McpServerNotFoundException with
 * only the id when the repository returns an empty result.
 */
package com.mineza.gamma.module.aim.core.mcp_server.use_case;

import com.mineza.gamma.module.aim.core.mcp_server.exception.McpServerNotFoundException;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServer;
import com.mineza.gamma.module.aim.core.mcp_server.port.repository.McpServerRepository;

import io.gravitee.apim.core.UseCase;

import lombok.RequiredArgsConstructor;

/** Fetch a single MCP server row, scoped to the given environment. */
@UseCase
@RequiredArgsConstructor
public class GetMcpServerUseCase {

  private final McpServerRepository mcpServerRepository;

  public Output execute(Input input) {
    // The exception does not carry environmentId, so errors built from it show only the requested
    // id.
    McpServer server =
        mcpServerRepository
            .findById(input.environmentId(), input.id())
            .orElseThrow(() -> new McpServerNotFoundException(input.id()));
    return new Output(server);
  }

  public record Input(String environmentId, String id) {}

  public record Output(McpServer server) {}
}
