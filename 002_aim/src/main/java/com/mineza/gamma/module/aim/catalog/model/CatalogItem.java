/*
 * Only the eight listed records may implement this sealed interface, so a switch over CatalogItem
 * can cover every kind without a default branch. Each record meets these accessors with components
 * of the same name.
 */
package com.mineza.gamma.module.aim.catalog.model;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import org.jspecify.annotations.Nullable;

/** An item of the AI catalog: a model, an MCP server, tool, prompt or resource, a skill, a knowledge entry or an agent. */
public sealed interface CatalogItem permits Model, McpServer, McpTool, McpPrompt, McpResource, Skill, Knowledge, Agent {
    UUID id();

    String slug();

    UUID sourceId();

    String sourceKind();

    @Nullable UUID parentId();

    String environmentId();

    String organizationId();

    Instant creationDate();

    Instant updateDate();

    Map<String, String> metadata();
}
