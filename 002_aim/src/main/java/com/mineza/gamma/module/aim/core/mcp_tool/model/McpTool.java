package com.mineza.gamma.module.aim.core.mcp_tool.model;

import java.time.Instant;
import java.util.Map;

import lombok.Builder;
import lombok.With;

import org.jspecify.annotations.Nullable;

/**
 * An MCP Tool within a catalog Source. Reuses MCP {@code Tool} field names for its definition.
 * The gateway-composed extension lives in {@link McpToolExtensions} when present.
 */
@Builder(toBuilder = true)
public record McpTool(
  String id, // internal uuid
  @Nullable String slug,
  String sourceId, // owning Source
  @Nullable String sourceKind, // denormalized from owning Source
  @Nullable String parentId,
  @Nullable String environmentId,
  @Nullable String organizationId,
  @With Instant creationDate,
  @With Instant updateDate,
  @Nullable Map<String, String> metadata, // free-form key/value
  McpToolDefinition definition, // names reused from MCP Tool
  @Nullable McpToolExtensions extensions // e.g. referenceCost, gateway-composed mapping
) {
  /**
   * Returns a copy: the passed fields replace the old ones outright, so a null slug, parentId,
   * metadata or extensions clears that field. The id, environmentId, organizationId and
   * creationDate are kept, and updateDate becomes now.
   */
  public McpTool applyUpdate(
    @Nullable String slug,
    String sourceId,
    @Nullable String sourceKind,
    @Nullable String parentId,
    @Nullable Map<String, String> metadata,
    McpToolDefinition definition,
    @Nullable McpToolExtensions extensions,
    Instant now
  ) {
    return this.toBuilder()
      .slug(slug)
      .sourceId(sourceId)
      .sourceKind(sourceKind)
      .parentId(parentId)
      .metadata(metadata)
      .definition(definition)
      .extensions(extensions)
      .updateDate(now)
      .build();
  }
}
