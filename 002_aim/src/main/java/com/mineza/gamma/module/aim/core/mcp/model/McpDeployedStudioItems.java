package com.mineza.gamma.module.aim.core.mcp.model;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The studio-derived items defined in a deployed MCP proxy's V4 definition.
 *
 * <ul>
 *   <li>{@code tools} — backend operations.</li>
 *   <li>{@code prompts} — prompt items.</li>
 *   <li>{@code resources} — resource items.</li>
 * </ul>
 *
 * <p>{@link #NONE} holds no items.
 */
public record McpDeployedStudioItems(
 List<Tool> tools,
 List<Item> prompts,
 List<Item> resources) {

 /**
  * Shared immutable instance; isEmpty() is true for it.
  */
 public static final McpDeployedStudioItems NONE = new McpDeployedStudioItems(List.of(), List.of(), List.of());

 /**
  * List.copyOf throws NullPointerException on a null list or null element, and stores immutable
  * copies, so later edits to the source lists do not show.
  */
 public McpDeployedStudioItems {
  tools = List.copyOf(tools);
  prompts = List.copyOf(prompts);
  resources = List.copyOf(resources);
 }

 /**
  * A deployed tool, with the operation's proxy-relative address.
  *
  * @param id          MCP tool id
  * @param slug        tool slug, or null
  * @param name        MCP spec tool name
  * @param alias       alias, or null
  * @param backendName declaring backend
  * @param method      upstream HTTP verb, or null
  * @param path        proxy-relative operation path, or null
  */
 public record Tool(String id, @Nullable String slug, String name, @Nullable String alias,
                     String backendName, @Nullable String method, @Nullable String path) {
 }

 /**
  * A deployed prompt or resource.
  */
 public record Item(String id, String name, String backendName) {
 }

 /**
  * True only when all three lists are empty.
  */
 public boolean isEmpty() {
  return tools.isEmpty() && prompts.isEmpty() && resources.isEmpty();
 }
}
