package com.mineza.gamma.module.aim.core.mcp_server.model;

import java.time.Instant;
import java.util.Map;

import lombok.Builder;
import lombok.With;

import org.jspecify.annotations.Nullable;

/**
 * An MCP server: {@code definition} holds the discovery snapshot and {@code extensions} the MCP
 * proxy payload (description, transport, auth, …). Identity is the {@code id}.
 *
 * <p>{@code synced} is derived from the {@code definition}, not stored.
 */
@Builder(toBuilder = true)
public record McpServer(
    String id,
    @Nullable String slug,
    String sourceId,
    @Nullable String sourceKind,
    @Nullable String parentId,
    @Nullable String environmentId,
    @Nullable String organizationId,
    @With Instant creationDate,
    @With Instant updateDate,
    @Nullable Map<String, String> metadata,
    McpServerDefinition definition,
    McpServerExtensions extensions
) {
    /** Whether discovery has produced a protocol version or server info yet. */
    public boolean synced() {
        // A definition with only capabilities or instructions still counts as unsynced.
        return definition != null && (definition.protocolVersion() != null || definition.serverInfo() != null);
    }

    public McpServer applyUpdate(
        @Nullable String slug,
        String sourceId,
        @Nullable String sourceKind,
        @Nullable Map<String, String> metadata,
        McpServerDefinition definition,
        McpServerExtensions extensions,
        Instant now
    ) {
        // id, parentId, environmentId, organizationId and creationDate are kept. A null slug,
        // metadata or sourceKind clears the stored value.
        return toBuilder().slug(slug).sourceId(sourceId).sourceKind(sourceKind).metadata(metadata)
            .definition(definition).extensions(extensions).updateDate(now).build();
    }
}
