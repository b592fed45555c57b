package com.mineza.gamma.module.aim.core.mcp_server.model;

import lombok.With;

import org.jspecify.annotations.Nullable;

/**
 * Declarative upsert request on an MCP server: the manifest's identity and connection fields.
 *
 * <p>{@link Auth} is one of {@code None}, {@code Header} or {@code OAuth2}.
 */
@With
public record UpsertMcpServerCommand(String id, String entityId, @Nullable String description, String endpoint, String transport, Auth auth) {
    /**
     * Sealed, so the switches over Auth in the validation service must handle every variant, and a
     * new one will not compile until they do.
     */
    public sealed interface Auth permits None, Header, OAuth2 {}

    public record None() implements Auth {}

    public record Header(String name, @Nullable String value) implements Auth {}

    public record OAuth2(String clientId, @Nullable String clientSecret, String tokenUrl, @Nullable String scope) implements Auth {}
}
