/*
 * Deletes a tool by id within one environment, refusing when any proxy still references it. The
 * tool is first loaded in the given environment, so a missing id, or one from another environment,
 * yields McpToolNotFoundException.
 */
package com.mineza.gamma.module.aim.core.mcp_tool.use_case;

import com.mineza.gamma.module.aim.core.mcp_tool.exception.McpToolInUseException;
import com.mineza.gamma.module.aim.core.mcp_tool.exception.McpToolNotFoundException;
import com.mineza.gamma.module.aim.core.mcp_tool.model.McpTool;
import com.mineza.gamma.module.aim.core.mcp_tool.port.repository.McpToolRepository;
import com.mineza.gamma.module.aim.core.mcp_tool.port.service_provider.ToolReferenceChecker;

import io.gravitee.apim.core.UseCase;

import java.util.List;

import lombok.RequiredArgsConstructor;

@UseCase
@RequiredArgsConstructor
public class DeleteMcpToolUseCase {

  private final McpToolRepository mcpToolRepository;
  private final ToolReferenceChecker referenceChecker;

  public void execute(Input input) {
    McpTool existing = mcpToolRepository.findById(input.environmentId(), input.id())
      .orElseThrow(() -> new McpToolNotFoundException(input.id()));

    // Delete guard — cannot delete a tool referenced by any proxy.
    List<ToolReferenceChecker.ToolReference> referencingProxies = referenceChecker.findReferencingProxies(input.environmentId(), existing.id());
    // A non-empty list aborts the delete and hands the referencing proxies to the exception for
    // the caller.
    if (!referencingProxies.isEmpty()) {
      throw new McpToolInUseException(existing.id(), referencingProxies);
    }

    // Reached only when no proxy references the tool.
    mcpToolRepository.deleteById(existing.id());
  }

  public record Input(
    String environmentId, // Environment scope
    String id // Tool id (by-id, not by-slug)
  ) {}
}
