package com.mineza.gamma.module.aim.core.mcp_server.port.service_provider;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Looks up the MCP Studios that reference an MCP server. Used by the reference guard: a server
 * cannot be deleted while an MCP Studio references it.
 */
public interface McpServerReferenceChecker {

  /** Reference from an MCP Studio (id + generated context path, for actionable error messages). */
  record StudioReference(String id, String name, String contextPath) {
    /**
     * Build a human-readable description of the referencing studios, suitable for error messages:
     * {@code "2 MCP Studios: Payments (/payments-mcps), Orders (/orders-mcps)"}.
     */
    public static String describe(List<StudioReference> references) {
      // With no references, the result is "0 MCP Studios: " with an empty list. One reference
      // gives "1 MCP Studio: Payments (/payments-mcps)".
      int count = references.size();
      return count
          + " MCP "
          + (count == 1 ? "Studio" : "Studios")
          + ": "
          + references.stream()
              .map(s -> s.name() + " (" + s.contextPath() + ")")
              .collect(Collectors.joining(", "));
    }
  }

  /** MCP Studios of the given environment that contain the given MCP server, as references. */
  List<StudioReference> findReferencingStudios(String environmentId, String serverId);

  /** MCP Studios of the given environment whose composition serves the given item. */
  List<StudioReference> findStudiosServingItem(String environmentId, String itemId);
}
