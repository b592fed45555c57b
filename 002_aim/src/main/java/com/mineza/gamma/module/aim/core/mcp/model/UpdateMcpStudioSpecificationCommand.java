/*
 * Command that replaces a Studio proxy's selected tool, prompt and resource ids. It can also carry
 * upstream auth per catalog source.
 */
package com.mineza.gamma.module.aim.core.mcp.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Collections;
import java.util.List;

public interface UpdateMcpStudioSpecificationCommand {

  @NotNull
  McpStudioRawSpecification specification();

  /** Upstream auth per catalog source; empty by default. */
  default List<@Valid McpStudioUpstreamAuthEntry> upstreamAuth() {
    // Implementations that don't override this get an empty, immutable list rather than null.
    return Collections.emptyList();
  }
}
