/*
 * Holds one MCP server as the catalog stores it, linked by id and kind to its source, optionally
 * to a parent item, and scoped to an environment and organization; unlike most catalog items it
 * may carry extensions, which can be null.
 */
package com.mineza.gamma.module.aim.catalog.model;

import com.mineza.gamma.module.aim.catalog.def.McpServerDefinition;
import com.mineza.gamma.module.aim.catalog.def.McpServerExtensions;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import org.jspecify.annotations.Nullable;

public record McpServer(
    UUID id,
    String slug,
    UUID sourceId,
    String sourceKind,
    @Nullable UUID parentId,
    String environmentId,
    String organizationId,
    Instant creationDate,
    Instant updateDate,
    Map<String, String> metadata,
    McpServerDefinition definition,
    @Nullable McpServerExtensions extensions
) implements CatalogItem {}
