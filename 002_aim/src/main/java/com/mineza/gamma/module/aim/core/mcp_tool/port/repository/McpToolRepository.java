/*
 * Persistence port for MCP tools: reads are scoped to an environment, while save and delete work
 * on the tool itself.
 */
package com.mineza.gamma.module.aim.core.mcp_tool.port.repository;

import com.mineza.gamma.module.aim.core.mcp_tool.model.McpTool;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public interface McpToolRepository {
  Optional<McpTool> findById(String environmentId, String id);
  /**
   * Returns one page of tools, filtered by an optional text query and parent id.
   */
  McpToolPage list(
    String environmentId,
    @Nullable String query,
    @Nullable String parentId,
    int pageNumber,
    int pageSize
  );

  Optional<McpTool> findBySlug(String environmentId, String slug);

  McpTool save(McpTool tool);

  boolean deleteById(String id);

  record McpToolPage(
    List<McpTool> content,
    int pageNumber,
    int pageElements,
    long totalElements
  ) {}
}
