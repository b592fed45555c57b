/*
 * Collects one API's generated MCP tools and generation errors; only serverDescription may be
 * null.
 */
package com.mineza.gamma.module.aim.core.tool.model;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record ApiToolCapabilities(String apiId,
                                  @Nullable String serverDescription,
                                  List<GeneratedMcpTool> tools,
                                  List<CapabilityGenerationError> errors) {
}
