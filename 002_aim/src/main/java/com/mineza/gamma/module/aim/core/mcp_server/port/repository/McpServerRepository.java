package com.mineza.gamma.module.aim.core.mcp_server.port.repository;

import com.mineza.gamma.module.aim.core.mcp_server.model.McpServer;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Every lookup takes the environment id, so callers resolve servers only within one environment.
 */
public interface McpServerRepository {
  Optional<McpServer> findById(String environmentId, String id);

  /**
   * query may be null. page and perPage are passed through as given; ListMcpServerUseCase sends
   * page 1 for the first page.
   */
  McpServerPage list(String environmentId, @Nullable String query, int page, int perPage);

  McpServer save(McpServer server);

  Optional<McpServer> findFirstBySourceId(String environmentId, String sourceId);

  Optional<McpServer> findBySlug(String environmentId, String slug);

  void deleteBySourceId(String sourceId);

  /** Delete a root aggregate and all of its children. */
  void deleteWithChildren(String id);

  /** Delete all children belonging to the given root aggregate. */
  void deleteChildren(String rootId);

  /**
   * pageElements is the number of items in content; totalElements counts matches across all pages.
   */
  record McpServerPage(
      List<McpServer> content, int pageNumber, int pageElements, long totalElements) {}
}
