package com.mineza.gamma.module.aim.core.mcp.model;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface McpStudioRawSpecification {

  List<UUID> toolIds();

  List<UUID> promptIds();

  List<UUID> resourceIds();

  /** Aliases of the selected tools, keyed by tool id; none by default. */
  default Map<UUID, String> toolAliases() {
    // An immutable empty map; tools with no entry have no alias.
    return Map.of();
  }
}
