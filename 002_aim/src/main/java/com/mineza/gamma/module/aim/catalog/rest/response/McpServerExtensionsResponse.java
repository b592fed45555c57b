/*
 * Builds the wire view of an MCP server's connection settings from the catalog
 * McpServerExtensions. Scalar fields are copied as they are, the protocol version list is computed
 * from the configured versions together with the version discovered on the server, and the shared
 * configuration map goes through ConnectionSettingsSecrets.redacted before it is returned.
 */
package com.mineza.gamma.module.aim.catalog.rest.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.mineza.gamma.module.aim.catalog.def.McpServerExtensions;
import com.mineza.gamma.module.aim.core.mcp.model.McpProtocolVersionPolicy;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerProtocolVersions;
import com.mineza.gamma.module.aim.core.shared.ConnectionSettingsSecrets;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * API response for MCP server simplified extensions. Passthrough config is redacted before return.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record McpServerExtensionsResponse(
        String description,
        String transport,
        String endpoint,
        String type,
        String authType,
        String authHeaderName,
        String oauthClientId,
        String oauthTokenUrl,
        String oauthScope,
        List<String> protocolVersions,
        Map<String, Object> sharedConfiguration
) {

    public static McpServerExtensionsResponse fromCore(
            McpServerExtensions extensions,
            @Nullable String discoveredProtocolVersion) {
        // Returning null for absent extensions lets the owning McpServerResponse leave out its
        // "extensions" key under NON_NULL.
        if (extensions == null) {
            return null;
        }
        // discoveredProtocolVersion may be null; effective combines it with the configured list
        // and sortedValues orders the result, so the client receives one ordered list instead of
        // two separate version sources.
        return new McpServerExtensionsResponse(
                extensions.description(),
                extensions.transport(),
                extensions.endpoint(),
                extensions.type(),
                extensions.authType(),
                extensions.authHeaderName(),
                extensions.oauthClientId(),
                extensions.oauthTokenUrl(),
                extensions.oauthScope(),
                McpProtocolVersionPolicy.sortedValues(
                        McpServerProtocolVersions.effective(extensions.protocolVersions(), discoveredProtocolVersion)),
                ConnectionSettingsSecrets.redacted(extensions.sharedConfiguration()));
    }
}
