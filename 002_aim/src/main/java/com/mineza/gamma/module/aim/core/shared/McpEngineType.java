/*
 * Maps the two MCP entity kinds to engine type names and builds an authorization policy reference
 * from an MCP entity id.
 */
package com.mineza.gamma.module.aim.core.shared;

import io.gravitee.gamma.definition.entityid.EntityId;

import java.util.Arrays;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public enum McpEngineType {
    SERVER("mcp-server", "MCPServer"),
    TOOL("mcp-tool", "MCPTool");

    private final String kind;
    private final String engineType;

    McpEngineType(String kind, String engineType) {
        this.kind = kind;
        this.engineType = engineType;
    }

    public String kind() {
        return kind;
    }

    public String engineType() {
        return engineType;
    }

    public static Optional<String> authPolicyRef(@Nullable String entityId) {
        if (!EntityId.isValid(entityId)) {
            return Optional.empty();
        }
        var id = EntityId.parse(entityId);
        // The id's type selects the constant by kind. An id of type "mcp-tool" with slug "search"
        // gives MCPTool::"search", while other kinds and invalid ids give empty.
        return Arrays.stream(values())
            .filter(type -> type.kind.equals(id.type()))
            .findFirst()
            .map(type -> type.engineType + "::\"" + id.slug() + "\"");
    }
}
