package com.mineza.gamma.module.aim.core.mcp_server.use_case;

import com.mineza.gamma.module.aim.core.mcp_server.model.McpServer;
import com.mineza.gamma.module.aim.core.mcp_server.port.repository.McpServerRepository;

import io.gravitee.apim.core.UseCase;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/** List MCP server rows scoped to the given environment, paginated. */
@UseCase
@RequiredArgsConstructor
public class ListMcpServerUseCase {

  /**
   * Prefix marking a free-text query as an entity reference ({@code mcp-server.payments}) rather
   * than a name filter.
   */
  private static final String ENTITY_ID_PREFIX = "mcp-server.";

  private final McpServerRepository mcpServerRepository;

  public Output execute(Input input) {
    // The prefix test uses the trimmed query, so " mcp-server.x" is treated as an entity
    // reference.
    String query = input.query() == null ? null : input.query().trim();
    if (query != null && query.startsWith(ENTITY_ID_PREFIX)) {
      return new Output(byEntityId(input, query.substring(ENTITY_ID_PREFIX.length())));
    }
    var page =
        mcpServerRepository.list(
            input.environmentId(), input.query(), input.page(), input.perPage());
    return new Output(page);
  }

  /** Resolve an entity reference to a one-element (or empty) result set. */
  private McpServerRepository.McpServerPage byEntityId(Input input, String slug) {
    List<McpServer> match =
        mcpServerRepository.findBySlug(input.environmentId(), slug).stream().toList();
    // A slug matches at most one server, so it appears only on page 1. For page 2, content is
    // empty while totalElements is still 1.
    List<McpServer> content = input.page() == 1 ? match : List.of();
    // perPage is ignored here. pageElements is 0 or 1.
    return new McpServerRepository.McpServerPage(
        content, input.page(), content.size(), match.size());
  }

  public record Input(String environmentId, @Nullable String query, int page, int perPage) {}

  public record Output(McpServerRepository.McpServerPage page) {}
}
