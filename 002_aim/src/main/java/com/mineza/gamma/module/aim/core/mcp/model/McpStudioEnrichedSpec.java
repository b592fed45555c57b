/*
 * Holds the tools, prompts and resources of a Studio specification, each enriched with its
 * description and the backend it refers to. The compact constructor makes the three lists non-null
 * and unmodifiable, so consumers can iterate them without checks.
 */
package com.mineza.gamma.module.aim.core.mcp.model;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public record McpStudioEnrichedSpec(List<EnrichedTool> tools, List<EnrichedPrompt> prompts, List<EnrichedResource> resources) {
  public McpStudioEnrichedSpec {
    // A null list becomes empty. Otherwise List.copyOf makes a copy, which throws
    // NullPointerException on a null element and keeps later changes to the caller's list out of
    // the record.
    tools = tools == null ? List.of() : List.copyOf(tools);
    prompts = prompts == null ? List.of() : List.copyOf(prompts);
    resources = resources == null ? List.of() : List.copyOf(resources);
  }

  /** {@code alias} is the public tool alias, or {@code null} when there is none. */
  public record EnrichedTool(
    UUID id,
    String name,
    @Nullable String alias,
    @Nullable String entityId,
    String description,
    Map<String, Object> inputSchema,
    String backendRef,
    @Nullable HttpToolMapping http,
    @Nullable UUID workflowToolId
  ) {}

  /**
   * Describes how a tool maps onto an HTTP request. EnrichedTool.http may be null when no such
   * mapping exists.
   */
  public record HttpToolMapping(
    String method,
    String path,
    @Nullable String contentType,
    List<String> pathParams,
    List<String> queryParams,
    List<String> headers,
    @Nullable Map<String, Object> outputSchema
  ) {}

  public record EnrichedPrompt(
    UUID id,
    String name,
    String description,
    String backendRef
  ) {}

  public record EnrichedResource(
    UUID id,
    String name,
    String description,
    String backendRef
  ) {}
}
