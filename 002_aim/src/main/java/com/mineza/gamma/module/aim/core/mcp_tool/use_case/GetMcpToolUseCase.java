/*
 * Returns a single tool looked up by environment and id, throwing McpToolNotFoundException with
 * the id when no tool matches.
 */
package com.mineza.gamma.module.aim.core.mcp_tool.use_case;

import com.mineza.gamma.module.aim.core.mcp_tool.exception.McpToolNotFoundException;
import com.mineza.gamma.module.aim.core.mcp_tool.model.McpTool;
import com.mineza.gamma.module.aim.core.mcp_tool.port.repository.McpToolRepository;

import io.gravitee.apim.core.UseCase;

import lombok.RequiredArgsConstructor;

@UseCase
@RequiredArgsConstructor
public class GetMcpToolUseCase {

  private final McpToolRepository mcpToolRepository;

  public Output execute(Input input) {
    // Scoping by environment means an id that exists only in another environment is reported as
    // not found.
    McpTool tool = mcpToolRepository.findById(input.environmentId(), input.id())
      .orElseThrow(() -> new McpToolNotFoundException(input.id()));
    return new Output(tool);
  }

  public record Input(String environmentId, String id) {}

  public record Output(McpTool tool) {}
}
