package com.mineza.gamma.module.aim.core.mcp_server.model;

import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.mcp.exception.InvalidMcpProxyRequestException;
import com.mineza.gamma.module.aim.core.mcp.model.McpProtocolVersionPolicy;
import com.mineza.gamma.module.aim.core.mcp_server.exception.InvalidMcpServerException;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * The protocol versions effective for an MCP server: the ones declared in
 * {@link McpServerExtensions}; when none is declared, the discovered version if it is servable;
 * failing both, the default.
 */
public final class McpServerProtocolVersions {

    private McpServerProtocolVersions() {}

    /**
     * The effective versions: the configured ones, else the discovered one when it is servable,
     * else the default.
     */
    public static Set<McpProtocolVersion> effective(@Nullable List<String> configured, @Nullable String discovered) {
        // An empty list is treated like null. Configured values are not filtered against SERVABLE
        // here; requireServable does that, and duplicates collapse in the set.
        if (configured != null && !configured.isEmpty()) {
            return configured.stream().map(McpProtocolVersion::of).collect(Collectors.toUnmodifiableSet());
        }
        // A blank discovered version falls through to the default.
        if (discovered != null && !discovered.isBlank()) {
            McpProtocolVersion version = McpProtocolVersion.of(discovered);
            if (McpProtocolVersionPolicy.SERVABLE.contains(version)) {
                return Set.of(version);
            }
            // a discovered version that is not servable falls through to the default
        }
        return Set.of(McpProtocolVersionPolicy.DEFAULT);
    }

    /** The effective versions of a server. */
    public static Set<McpProtocolVersion> effective(McpServer server) {
        // A missing extensions or definition counts as nothing configured or discovered.
        return effective(
            server.extensions() != null ? server.extensions().protocolVersions() : null,
            server.definition() != null ? server.definition().protocolVersion() : null
        );
    }

    /**
     * Every declared version must be servable; otherwise an {@link InvalidMcpServerException} is
     * thrown.
     */
    public static void requireServable(@Nullable McpServerExtensions extensions) {
        // Null means nothing declared, so there is nothing to check. An empty list is still handed
        // to the policy.
        if (extensions == null || extensions.protocolVersions() == null) {
            return;
        }
        try {
            McpProtocolVersionPolicy.requireServable(
                "extensions.protocolVersions",
                extensions.protocolVersions().stream().map(McpProtocolVersion::of).toList()
            );
        } catch (InvalidMcpProxyRequestException e) {
            // Rethrown as the server's own exception with a stable code, keeping the policy's
            // message.
            throw new InvalidMcpServerException("mcp-server.protocol-versions.invalid", e.getMessage());
        }
    }
}
