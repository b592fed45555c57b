package com.mineza.gamma.module.aim.core.mcp_tool.model;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Import payload for MCP tools.
 *
 * <p>Each {@link ImportTool} carries its own {@code apiId} directly, so tools from N different APIs
 * are supported in a single call. {@link #sources} carries the configuration data keyed by {@code apiId},
 * used to resolve or create the backing APIM-migrated source.
 */
public record ImportMcpToolsCommand(List<ImportSource> sources, List<ImportTool> tools) {

  /**
   * @param apiId         Gravitee API id; used to resolve/create the backing APIM-migrated source.
   * @param apiName       Human-readable API name.
   * @param configuration Plan / Security configuration for the source.
   */
  public record ImportSource(String apiId, String apiName, @Nullable String configuration) {
  }

  /**
   * @param apiId          Gravitee API id this tool belongs to.
   * @param definition     Tool definition (name, description, inputSchema, outputSchema, annotations).
   * @param gatewayMapping Gateway composition mapping.
   */
  public record ImportTool(
    String apiId,
    McpToolDefinition definition,
    McpToolGatewayMapping gatewayMapping
  ) {
  }
}
